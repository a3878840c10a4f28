package com.elrotec.setupwizard

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.elrotec.setupwizard.activity.SetupActivity
import com.elrotec.setupwizard.fragment.FinishSetupFragment
import com.elrotec.setupwizard.fragment.InternetSetupFragment
import com.elrotec.setupwizard.fragment.LanguageSetupFragment
import com.elrotec.setupwizard.fragment.LauncherSetupFragment
import com.elrotec.setupwizard.fragment.NavigationBarSetupFragment
import com.elrotec.setupwizard.fragment.TimezoneSetupFragment
import com.elrotec.setupwizard.fragment.WelcomeFragment
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatusBarManager
import org.robolectric.shadows.ShadowSystemClock
import stubs.Host
import stubs.OverlayService
import stubs.ShadowSystemActivityManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSystemActivityManager::class])
class SetupWizardTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Registered per test instance; its enabled value shows the navigation overlay the wizard
     * turned on last.
     */
    private val overlays = OverlayService().register()
    /**
     * Set by start, and every helper below reads through it, so each test must call start before
     * using them.
     */
    private lateinit var controller: ActivityController<SetupActivity>
    /**
     * Both getters run again on each use, because a rotation or a language change can replace the
     * activity or the pager's adapter.
     */
    private val pager get() = controller.get().findViewById<ViewPager>(R.id.view_pager)
    private val page get() = pageAt(pager.currentItem)
    private val white = app.getColor(android.R.color.white)
    private val primary = app.getColor(R.color.colorPrimary)
    private val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    private fun start(vararg launchers: ComponentName = arrayOf(Host.AOSP_LAUNCHER, Host.ODIN_LAUNCHER)) {
        controller = Host.launch(app, *launchers)
    }

    /**
     * Works for any position, including pages the pager is not showing, as the check of the page
     * list at startup needs.
     */
    private fun pageAt(index: Int) = pager.adapter!!.instantiateItem(pager, index) as Fragment
    /**
     * Runs everything queued on the main looper, so page switches, broadcasts and delivered
     * configuration changes finish before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Searches only the current page's views, so an id that also appears on other pages cannot
     * match there.
     */
    private fun <T : View> view(id: Int): T = page.requireView().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun colors(vararg ids: Int) = ids.map { view<TextView>(it).currentTextColor }
    /**
     * The drawable shadow reports the resource id that the preview image was loaded from.
     */
    private fun preview() = shadowOf(view<ImageView>(R.id.setup_image_preview).drawable).createdFromResId
    /**
     * Resolves the HOME intent to the activity the package manager now prefers, so it shows which
     * launcher the wizard made the home app.
     */
    private fun home() = app.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)!!
        .activityInfo.run { ComponentName(packageName, name) }

    private fun goTo(index: Int) {
        pager.currentItem = index
        idle()
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun key(code: Int) {
        Host.pressKey(controller.get(), code)
        idle()
    }

    /**
     * Takes the next started activity off the queue and checks that it is the Settings sub-screen
     * hosting the given fragment.
     */
    private fun assertSettingsStarted(screen: String) = shadowOf(app).nextStartedActivity.run {
        assertEquals("com.android.settings/.SubSettings", component!!.flattenToShortString())
        assertEquals(screen, getStringExtra(":settings:show_fragment"))
    }

    @Test
    fun startShowsSevenPagesImmersiveUntilDestroyed() {
        // Forced RTL is switched on first, so the later check shows the wizard turning it off at
        // start.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_FORCE_RTL, 1)
        start()
        assertEquals(
            listOf(WelcomeFragment::class, LanguageSetupFragment::class, InternetSetupFragment::class,
                TimezoneSetupFragment::class, LauncherSetupFragment::class, NavigationBarSetupFragment::class,
                FinishSetupFragment::class),
            (0 until pager.adapter!!.count).map { pageAt(it)::class })
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.DEVELOPMENT_FORCE_RTL))
        val statusBar = Shadow.extract<ShadowStatusBarManager>(app.getSystemService(StatusBarManager::class.java))
        // Expand, home and recents stay blocked while the wizard runs, and are all released once
        // the activity is destroyed.
        assertEquals(StatusBarManager.DISABLE_EXPAND or StatusBarManager.DISABLE_HOME or StatusBarManager.DISABLE_RECENT,
            statusBar.disableFlags)
        assertEquals(immersive, controller.get().window.decorView.systemUiVisibility)
        controller.pause().stop().destroy()
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.disableFlags)
    }

    @Test
    fun buttonsAndKeysMoveBetweenPages() {
        start()
        // Each action is paired with the page expected after it. On the first page, Back and Start
        // leave it there; Next and R1 move forward; the Back button, L1 and the Back key move
        // back.
        val steps = listOf<Pair<() -> Unit, Int>>(
            { key(KeyEvent.KEYCODE_BACK) } to 0,
            { key(KeyEvent.KEYCODE_BUTTON_START) } to 0,
            { click(R.id.setup_button_next) } to 1,
            { key(KeyEvent.KEYCODE_BUTTON_R1) } to 2,
            { click(R.id.setup_button_back) } to 1,
            { key(KeyEvent.KEYCODE_BUTTON_L1) } to 0,
            { key(KeyEvent.KEYCODE_BUTTON_R1) } to 1,
            { key(KeyEvent.KEYCODE_BACK) } to 0,
            // Turning the device recreates the activity with the pages the fragment manager restored.
            { Host.rotate(controller, "land"); idle() } to 0,
            { click(R.id.setup_button_next) } to 1,
            { key(KeyEvent.KEYCODE_BUTTON_R1) } to 2,
        )
        // The step number in the message names the failing step. For example, step 8 is the
        // rotation, which must keep page 0 and leave the buttons and keys working on the recreated
        // activity.
        steps.forEachIndexed { step, (action, index) ->
            action()
            assertEquals("step $step", index, pager.currentItem)
        }
    }

    @Test
    fun welcomePageNamesTheModelAndFiveQuickTapsOpenTheFactoryTool() {
        start()
        assertEquals("Welcome to your Acme ${Build.MODEL}", text(R.id.setup_text_welcome_message))
        fun tap(times: Int, gapMillis: Long) = repeat(times) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis))
            view<View>(R.id.setup_image_top).performClick()
        }
        // Each tap first advances the clock by its gap.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        tap(4, 0)
        tap(5, 2000)
        // Five taps 300 ms apart (the last slow tap plus these four) do not open the tool. Gaps of
        // 2000 ms start the count over.
        tap(4, 300)
        assertNull(shadowOf(app).nextStartedActivity)
        tap(1, 2000)
        // Five taps 250 ms apart, counted from the slow tap before them, do open it.
        tap(4, 250)
        assertEquals("com.elrotec.factorytest/.ValidationToolsMainActivity",
            shadowOf(app).nextStartedActivity.component!!.flattenToShortString())
        shadowOf(app).checkActivities(true) // the tool is not installed
        // With unresolvable intents now rejected, one more immediate tap must neither throw out of
        // the click nor start anything.
        tap(1, 0)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun timezonePageShowsTheZoneAgainOnResume() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        start()
        goTo(3)
        // The text is passed as the message, so a failure shows what the page actually displayed.
        assertTrue(text(R.id.setup_text_info), text(R.id.setup_text_info).contains("(Asia/Taipei UTC+8:00)"))
        click(R.id.setup_button_timezone)
        assertSettingsStarted("com.android.settings.datetime.timezone.TimeZoneSettings")
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // Pausing and resuming keeps the same view; the page shows the new default zone only
        // because it reads the zone again on resume.
        controller.pause().resume()
        assertTrue(text(R.id.setup_text_info), text(R.id.setup_text_info).contains("(America/New_York UTC-5:00)"))
    }

    @Test
    fun languageButtonsSetLocaleAndZoneAndRebuildThePages() {
        start()
        goTo(1)
        val buttons = intArrayOf(R.id.language_selection_english, R.id.language_selection_traditional_chinese,
            R.id.language_selection_simplified_chinese, R.id.language_selection_other_language)
        val tint = app.getColor(R.color.switch_thumb_tint_color)
        // English starts out tinted and the other buttons white.
        assertEquals(listOf(tint, white, white, white), colors(*buttons))
        val activity = controller.get()
        val adapter = pager.adapter
        click(R.id.language_selection_traditional_chinese)
        assertEquals(Locale.TAIWAN, Locale.getDefault())
        assertEquals("Asia/Taipei", TimeZone.getDefault().id)
        // The locale change reaches the same activity. It rebuilds only the pager's adapter and
        // stays on page 1.
        assertSame(activity, controller.get())
        assertNotSame(adapter, pager.adapter)
        assertEquals(1, pager.currentItem)
        assertEquals(listOf(white, tint, white, white), colors(*buttons))
        // Next still works after the rebuild.
        click(R.id.setup_button_next)
        assertEquals(2, pager.currentItem)

        goTo(1)
        click(R.id.language_selection_simplified_chinese)
        assertEquals(Locale.CHINA, Locale.getDefault())
        assertEquals("Asia/Shanghai", TimeZone.getDefault().id)
        // Any other language is chosen in the Settings locale list, not in the wizard.
        click(R.id.language_selection_other_language)
        assertSettingsStarted("com.android.settings.localepicker.LocaleListEditor")
    }

    @Test
    fun internetPageShowsTheConnectionAndAsksBeforeGoingOnOffline() {
        start()
        goTo(2)
        // No Wi-Fi connection exists at start.
        assertEquals("Not connected", text(R.id.connection_text))
        // While offline, Next asks in a dialog. The negative button stays on page 2, and the
        // positive one goes on to page 3.
        for ((button, index) in listOf(DialogInterface.BUTTON_NEGATIVE to 2, DialogInterface.BUTTON_POSITIVE to 3)) {
            click(R.id.setup_button_next)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog keeps the system bars hidden, like the activity does.
            assertEquals(immersive, dialog.window!!.decorView.systemUiVisibility)
            dialog.getButton(button).performClick()
            idle()
            assertEquals(index, pager.currentItem)
        }
        goTo(2)
        // The broadcast lets the page refresh without the test leaving the page.
        Host.connectWifi(app, "HomeNet")
        idle()
        // The SSID is shown in quotes on its own line under the status.
        assertEquals("Connected\nWi-Fi: \"HomeNet\"", text(R.id.connection_text))
        // Once connected, Next goes straight on, so no new dialog appears after this one.
        val lastDialog = ShadowDialog.getLatestDialog()
        click(R.id.setup_button_next)
        assertEquals(3, pager.currentItem)
        assertSame(lastDialog, ShadowDialog.getLatestDialog())
        goTo(2)
        click(R.id.open_wlan_settings_button)
        assertSettingsStarted("com.android.settings.wifi.WifiSettings")
    }

    @Test
    fun launcherPageMakesTheChoiceTheHomeApp() {
        start()
        goTo(4)
        // Opening the page already makes the AOSP launcher the home app and records its flattened
        // name.
        assertEquals(Host.AOSP_LAUNCHER, home())
        assertEquals("com.android.launcher3/.Launcher", LauncherSetupFragment.selectedPackage)
        assertEquals(listOf(primary, white), colors(R.id.setup_launcher_button_aosp, R.id.setup_launcher_button_odin))
        assertTrue(text(R.id.setup_launcher_button_odin).contains(Build.MODEL))
        click(R.id.setup_launcher_button_odin)
        assertEquals(Host.ODIN_LAUNCHER, home())
        // The recorded name is the StartingActivity component, which differs from the HOME
        // activity that home() reports. The finish page starts this recorded component.
        assertEquals("com.elrotec.odinlauncher/.activities.StartingActivity", LauncherSetupFragment.selectedPackage)
        assertEquals(listOf(white, primary), colors(R.id.setup_launcher_button_aosp, R.id.setup_launcher_button_odin))
        assertEquals(R.drawable.img_odin_launcher, preview())
    }

    @Test
    fun launcherPageOpensWithoutTheAospLauncher() {
        // Only the Odin launcher is installed here.
        start(Host.ODIN_LAUNCHER)
        goTo(4)
        // Without the AOSP launcher, opening the page records no choice at all rather than falling
        // back to Odin.
        assertEquals("", LauncherSetupFragment.selectedPackage)
    }

    @Test
    fun navigationBarPageAppliesGesturesThenTheChoice() {
        start()
        goTo(5)
        val buttons = intArrayOf(R.id.setup_navbar_button_gesture, R.id.setup_navbar_button_3button)
        // Gestures are applied as soon as the page opens, before any button is pressed.
        assertEquals("com.android.internal.systemui.navbar.gestural", overlays.enabled)
        assertEquals(listOf(primary, white), colors(*buttons))
        assertEquals(app.getString(R.string.fragment_navbar_gesture_desc), text(R.id.setup_text_navbar_info))
        assertEquals(R.drawable.img_laduc_navbargesture, preview())
        // No two-button choice is offered.
        assertEquals(View.GONE, view<View>(R.id.setup_navbar_button_2button).visibility)
        click(R.id.setup_navbar_button_3button)
        assertEquals("com.android.internal.systemui.navbar.threebutton", overlays.enabled)
        assertEquals(listOf(white, primary), colors(*buttons))
        assertEquals(app.getString(R.string.fragment_navbar_3button_desc), text(R.id.setup_text_navbar_info))
    }

    @Test
    fun finishPageCompletesSetupAndStartsTheChosenLauncher() {
        val resolver = app.contentResolver
        val wizard = ComponentName(app, SetupActivity::class.java)
        // Runs twice, once finishing with the Next button and once with the Start key.
        // Provisioning flags and the wizard component are reset before each run, so each run
        // starts on an unprovisioned device.
        for (finish in listOf({ click(R.id.setup_button_next) }, { key(KeyEvent.KEYCODE_BUTTON_START) })) {
            Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0)
            Settings.Secure.putInt(resolver, Settings.Secure.USER_SETUP_COMPLETE, 0)
            app.packageManager.setComponentEnabledSetting(wizard, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0)
            start()
            goTo(4)
            click(R.id.setup_launcher_button_odin)
            goTo(6)
            // Back on the last page still moves back and does not finish.
            click(R.id.setup_button_back)
            assertEquals(5, pager.currentItem)
            goTo(6)
            finish()
            assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED))
            assertEquals(1, Settings.Secure.getInt(resolver, Settings.Secure.USER_SETUP_COMPLETE))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.packageManager.getComponentEnabledSetting(wizard))
            val launcher = shadowOf(app).nextStartedActivity
            assertEquals("com.elrotec.odinlauncher/.activities.StartingActivity", launcher.component!!.flattenToShortString())
            // Only the new-task bit is checked, because the intent may carry other flags.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launcher.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
            // The wizard ends itself after handing over to the launcher.
            assertTrue(controller.get().isFinishing)
        }
    }
}
