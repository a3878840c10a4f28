// The host's part under Robolectric: what a device holds before the wizard runs.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.view.KeyEvent
import com.elrotec.setupwizard.activity.SetupActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo

object Host {
    val AOSP_LAUNCHER: ComponentName = ComponentName.unflattenFromString("com.android.launcher3/.Launcher")!!
    val ODIN_LAUNCHER: ComponentName =
        ComponentName.unflattenFromString("com.elrotec.odinlauncher/.activities.LauncherActivity")!!

    /** Installs [launcher] as a HOME activity in Robolectric's package manager. */
    fun install(context: Context, launcher: ComponentName) {
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        shadowOf(context.packageManager).run {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, filter)
        }
    }

    /**
     * Installs [launchers], then starts the wizard as the home screen and has the activity manager
     * stand-in deliver configuration changes to it.
     */
    fun launch(context: Context, vararg launchers: ComponentName = arrayOf(AOSP_LAUNCHER, ODIN_LAUNCHER)) =
        Robolectric.buildActivity(SetupActivity::class.java).also {
            launchers.forEach { launcher -> install(context, launcher) }
            it.setup()
            ShadowSystemActivityManager.running = it
        }

    /** Presses and releases the key [code] on [activity], as a device's keys and gamepads do. */
    fun pressKey(activity: SetupActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Turns the device to [orientation] (land or port). The activity is recreated, and its new
     * window is shown, which Robolectric leaves to the caller.
     */
    fun rotate(controller: ActivityController<SetupActivity>, orientation: String) {
        RuntimeEnvironment.setQualifiers("+$orientation")
        controller.configurationChange().visible()
    }

    /** Joins the Wi-Fi network [ssid] and tells the apps, as the system's Wi-Fi service does. */
    fun connectWifi(context: Context, ssid: String) {
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also {
                shadowOf(it).setSSID(ssid)
                shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
            })
        // This broadcast carries no extras, unlike the system's, which adds the network info.
        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }
}
