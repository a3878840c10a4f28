// The start: SetupActivity launched under Robolectric, its host, with the stand-ins of stubs/
// registered and both launchers installed. It takes the steps in -Dsteps one after the other and,
// at the start and after each step, prints the page that shows, its texts and what the wizard did.
// A step is a view's id to click (setup_button_next, language_selection_traditional_chinese,
// button1 for a dialog's OK, button2 for its Cancel), key:NAME to press a key (BACK, BUTTON_L1,
// BUTTON_R1, BUTTON_START), wifi:NAME to join the Wi-Fi network NAME, or zone:ID to change the
// time zone in Settings and come back, or rotate:land (rotate:port) to turn the device, which
// recreates the activity. It is no test: it asserts nothing.
package start

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elrotec.setupwizard.R
import com.elrotec.setupwizard.activity.SetupActivity
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.Host
import stubs.OverlayService
import stubs.ShadowSystemActivityManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSystemActivityManager::class])
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val overlays = OverlayService().register()

    @Test
    fun start() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)) // a device has been up a while
        val controller = Host.launch(app)
        show(controller.get())
        // Steps split on spaces or commas; with no steps the first page is printed and nothing
        // else happens.
        for (step in System.getProperty("steps", "").split(' ', ',').filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter(':')
            // A step without ':' goes to click with the whole step as the id, since substringAfter
            // then keeps it all.
            when (step.substringBefore(':', "")) {
                "key" -> Host.pressKey(controller.get(), KeyEvent.keyCodeFromString("KEYCODE_$arg"))
                "wifi" -> Host.connectWifi(app, arg)
                "zone" -> {
                    TimeZone.setDefault(TimeZone.getTimeZone(arg))
                    // Pausing and resuming stands for coming back from Settings.
                    controller.pause().resume()
                }
                "rotate" -> Host.rotate(controller, arg)
                else -> click(controller.get(), arg)
            }
            // Runs posted work, such as a delivered configuration change, before the page is
            // printed.
            shadowOf(Looper.getMainLooper()).idle()
            show(controller.get())
        }
    }

    private fun click(activity: SetupActivity, name: String) {
        // Ids are sought in the app, then in android, where a dialog's button1 and button2 live;
        // an unknown name gives NO_ID.
        val id = listOf(app.packageName, "android").map { app.resources.getIdentifier(name, "id", it) }
            .find { it != 0 } ?: View.NO_ID
        // A dismissed dialog stays the latest one, so only a showing dialog is searched.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val view = dialog?.findViewById(id) ?: page(activity).requireView().findViewById<View>(id)
        view?.performClick() ?: println("  no $name here")
    }

    private fun page(activity: SetupActivity) = activity.findViewById<ViewPager>(R.id.view_pager)
        .let { it.adapter!!.instantiateItem(it, it.currentItem) as Fragment }

    private fun show(activity: SetupActivity) {
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        println("page ${pager.currentItem + 1} of ${pager.adapter!!.count}: ${page(activity).javaClass.simpleName}")
        texts(page(activity).requireView()).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  dialog: " + texts(dialog.window!!.decorView).joinToString("  "))
        }
        // Each call removes one intent, so this prints every start since the last step and stops
        // at null.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            val extras = intent.extras?.run { keySet().associateWith { get(it) } } ?: ""
            println("  started: ${intent.component?.flattenToShortString()} $extras")
        }
        val home = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
        val resolver = app.contentResolver
        println("  [locale ${Locale.getDefault()}, zone ${TimeZone.getDefault().id}, overlay ${overlays.enabled}, " +
            "home ${home?.activityInfo?.run { "$packageName/$name" }}, " +
            "provisioned ${Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0)}, " +
            "user setup complete ${Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 0)}, " +
            "wizard disabled ${app.packageManager.getComponentEnabledSetting(activity.componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED}, " +
            "finishing ${activity.isFinishing}]")
    }

    /**
     * Button comes before TextView because Button is a TextView.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is Button -> listOf("[${view.text}]" + if (highlighted(view)) " (highlighted)" else "")
        view is TextView -> listOf(view.text.toString().replace("\n", "\n  "))
        // A drawable not made from a resource has no positive resource id.
        view is ImageView -> listOfNotNull(view.drawable?.let { "image " + shadowOf(it).createdFromResId.let { id ->
            if (id > 0) app.resources.getResourceEntryName(id) else "from a file" } })
        else -> emptyList()
    }

    /**
     * Highlight is read from the text color, the same two colors the tests check.
     */
    private fun highlighted(button: Button) = button.currentTextColor in
        listOf(R.color.colorPrimary, R.color.switch_thumb_tint_color).map { app.getColor(it) }
}
