// Stand-in for Android's system overlay service, which Robolectric lacks: it keeps the overlay that
// was last enabled exclusively, for the one category (navigation bar modes) the wizard switches.
package stubs

import android.content.Context
import android.content.om.IOverlayManager
import org.robolectric.shadows.ShadowServiceManager

class OverlayService : IOverlayManager.Default() {
    var enabled: String? = null
        private set

    /**
     * Ignores userId and records only the package.
     */
    override fun setEnabledExclusiveInCategory(packageName: String, userId: Int): Boolean {
        enabled = packageName
        return true
    }

    /** Registers this service with Robolectric's service manager, which keeps it across tests. */
    fun register() = apply {
        ShadowServiceManager.addBinderService(Context.OVERLAY_SERVICE, IOverlayManager::class.java, this)
    }
}
