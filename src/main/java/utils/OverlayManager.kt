package utils

import android.content.Context
import android.content.om.IOverlayManager
import android.os.ServiceManager
import android.os.UserHandle

class OverlayManager {
    /**
     * Enables the navigation bar overlay [packageName] at once, and only it in its category, for
     * the current user.
     */
    fun setNavigationOverlay(packageName: String) {
        // Throws when the overlay service is not registered: getService gives null and
        // asInterface(null) gives null.
        IOverlayManager.Stub.asInterface(ServiceManager.getService(Context.OVERLAY_SERVICE))
            .setEnabledExclusiveInCategory(packageName, UserHandle.USER_CURRENT)
    }
}
