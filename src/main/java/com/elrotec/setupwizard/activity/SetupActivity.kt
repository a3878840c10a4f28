/*
 * Hosts the setup wizard as a ViewPager of seven fixed SetupFragment pages. It moves between pages
 * when a page reports onNext or onPrevious, on back press, and on the gamepad L1, R1 and Start
 * keys. The adapter's fragments array is the only record of page order, and index lookups depend
 * on it holding the fragments actually shown. While the activity is resumed it blocks status bar
 * expansion, home and recents and hides the navigation bar in sticky immersive mode. onDestroy
 * lifts those status bar restrictions again.
 */
package com.elrotec.setupwizard.activity

import android.annotation.SuppressLint
import android.app.StatusBarManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.elrotec.setupwizard.R
import com.elrotec.setupwizard.fragment.FinishSetupFragment
import com.elrotec.setupwizard.fragment.InternetSetupFragment
import com.elrotec.setupwizard.fragment.LanguageSetupFragment
import com.elrotec.setupwizard.fragment.LauncherSetupFragment
import com.elrotec.setupwizard.fragment.NavigationBarSetupFragment
import com.elrotec.setupwizard.fragment.SetupFragment
import com.elrotec.setupwizard.fragment.TimezoneSetupFragment
import com.elrotec.setupwizard.fragment.WelcomeFragment
import ui.disableForceRtlLocale

@SuppressLint("NewApi")
class SetupActivity : AppCompatActivity(), SetupFragment.OnPageActionListener {
    private val viewPager: ViewPager by lazy { findViewById(R.id.view_pager) }

    private val statusBarManager: StatusBarManager by lazy {
        getSystemService(StatusBarManager::class.java)
    }

    override fun onPrevious(currentFragment: SetupFragment) {
        val adapter = viewPager.adapter as SetupFragmentAdapter
        // On the first page the index becomes -1, so the pager stays where it is.
        val index = adapter.fragments.indexOf(currentFragment) - 1
        if (index >= 0) viewPager.currentItem = index
    }

    override fun onNext(currentFragment: SetupFragment) {
        val adapter = viewPager.adapter as SetupFragmentAdapter
        val index = adapter.fragments.indexOf(currentFragment) + 1
        // On the last page the index becomes 7, which equals count, so nothing happens.
        if (index < adapter.count) viewPager.currentItem = index
    }

    /**
     * super is never called, so Back never closes the wizard. On page 0 it is ignored, and
     * elsewhere it goes through onPrevious.
     */
    override fun onBackPressed() {
        val index = viewPager.currentItem
        if (index > 0) {
            val adapter = viewPager.adapter as SetupFragmentAdapter
            onPrevious(adapter.getItem(index))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Replacing the adapter creates a fresh set of page fragments, so their views are inflated
        // again with the new configuration. Index 1 is LanguageSetupFragment in the array order.
        viewPager.run {
            adapter = SetupFragmentAdapter()
            currentItem = 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        disableForceRtlLocale(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_wizard_layout)
        viewPager.run {
            adapter = SetupFragmentAdapter()
            // A limit equal to the page count keeps all seven pages alive at once, so each page's
            // view, and anything it registers such as the internet page's receiver, stays in place
            // while the wizard runs.
            offscreenPageLimit = adapter!!.count
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lifts the restrictions that onResume applied.
        statusBarManager.disable(StatusBarManager.DISABLE_NONE)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first press counts (repeatCount 0), so holding a button moves just one page.
        // Keys go through the page's performPrevious or performNext, which lets a page stop the
        // move, as the internet page does.
        if (event!!.repeatCount == 0) {
            val adapter = viewPager.adapter as SetupFragmentAdapter
            val currentIndex = viewPager.currentItem
            when (keyCode) {
                KeyEvent.KEYCODE_BUTTON_L1 -> {
                    if (currentIndex - 1 >= 0) {
                        adapter.getItem(currentIndex).performPrevious()
                        return true
                    }
                }
                KeyEvent.KEYCODE_BUTTON_R1 -> {
                    if (currentIndex + 1 < adapter.count) {
                        adapter.getItem(currentIndex).performNext()
                        return true
                    }
                }
                KeyEvent.KEYCODE_BUTTON_START -> {
                    // Start acts only on the last page (index 6 of 7). Everywhere else it falls
                    // through to super.
                    if (currentIndex + 1 == adapter.count) {
                        adapter.getItem(currentIndex).performNext()
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        statusBarManager.disable(DISABLE_MASK)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Regaining focus reapplies the immersive flags, so the navigation bar is hidden again after
     * focus has been lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private inner class SetupFragmentAdapter : FragmentStatePagerAdapter(supportFragmentManager) {
        /**
         * The order of this array sets the page indices 0 to 6. Each page gets this activity as
         * its listener.
         */
        val fragments: Array<SetupFragment> = arrayOf(
            WelcomeFragment.create(this@SetupActivity),
            LanguageSetupFragment.Factory.create(this@SetupActivity),
            InternetSetupFragment.Factory.create(this@SetupActivity),
            TimezoneSetupFragment.create(this@SetupActivity),
            LauncherSetupFragment.create(this@SetupActivity),
            NavigationBarSetupFragment.create(this@SetupActivity),
            FinishSetupFragment.create(this@SetupActivity),
        )

        override fun getCount() = fragments.size

        override fun getItem(i: Int) = fragments[i]

        // A recreated activity gets back the pages the fragment manager restored: they take the
        // place of the new ones here and are given the listener.
        override fun instantiateItem(container: ViewGroup, position: Int) =
            (super.instantiateItem(container, position) as SetupFragment).also {
                it.setListener(this@SetupActivity)
                // Storing the restored instance keeps indexOf in onPrevious and onNext matched to
                // the fragment actually shown.
                fragments[position] = it
            }
    }

    /**
     * The status bar features blocked while the wizard is resumed.
     */
    companion object {
        private const val DISABLE_MASK = (StatusBarManager.DISABLE_EXPAND
                or StatusBarManager.DISABLE_HOME
                or StatusBarManager.DISABLE_RECENT)
    }
}
