package ui

import android.app.Dialog
import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.WindowManager

/**
 * Sets the system "force RTL layout" setting to [value], so false turns forced right-to-left
 * layout off.
 */
fun Context.disableForceRtlLocale(value: Boolean) {
    Settings.Global.putInt(contentResolver, Settings.Global.DEVELOPMENT_FORCE_RTL, if (value) 1 else 0)
}

/**
 * Shows the dialog without bringing the system bars back: it opens unfocusable, takes the
 * immersive flags, and only then takes focus.
 */
fun Dialog.showDialog() {
    // Throws when the dialog has no window.
    val window = window!!
    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    show()
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    // Cleared only after the immersive flags are set, so the dialog can then take focus and
    // receive keys and touches.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
