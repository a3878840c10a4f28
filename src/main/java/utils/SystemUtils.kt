package utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

object SystemUtils {
    fun getDeviceModel(): String = Build.MODEL

    /**
     * Makes the HOME activity of [launcher], a package or a flattened component, the preferred
     * home app and returns that activity flattened; "" when the launcher is not installed.
     */
    fun setDefaultLauncher(context: Context, launcher: String): String {
        val packageManager = context.packageManager
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val homes = packageManager.queryIntentActivities(homeIntent, 0)
            .map { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
        // Null for a bare package name, which then matches by package only; e.g.
        // "com.android.launcher3" picks that package's first HOME activity.
        val component = ComponentName.unflattenFromString(launcher)
        val home = homes.firstOrNull { it == component || it.packageName == launcher } ?: return ""

        // An earlier preference of any home app would otherwise still win.
        homes.forEach { packageManager.clearPackagePreferredActivities(it.packageName) }
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // MATCH_CATEGORY_EMPTY with every found home as the set makes [home] the default over all
        // of them.
        packageManager.replacePreferredActivity(
            filter, IntentFilter.MATCH_CATEGORY_EMPTY, homes.toTypedArray(), home
        )
        return home.flattenToShortString()
    }
}
