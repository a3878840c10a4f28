// The host's part under Robolectric: what a device holds before the wizard runs.
package stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import org.robolectric.Shadows.shadowOf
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

    /** Joins the Wi-Fi network [ssid] and tells the apps, as the system's Wi-Fi service does. */
    fun connectWifi(context: Context, ssid: String) {
        shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(
            ShadowWifiInfo.newInstance().also {
                shadowOf(it).setSSID(ssid)
                shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
            })
        context.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    }
}
