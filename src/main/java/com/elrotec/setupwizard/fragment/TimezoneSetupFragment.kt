/*
 * Shows the current default time zone with its id and UTC offset, and offers a button that opens
 * the Settings time zone screen. The text is rebuilt in onResume, so coming back from Settings
 * shows the newly chosen zone.
 */
package com.elrotec.setupwizard.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elrotec.setupwizard.R
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

class TimezoneSetupFragment : SetupFragment() {
    private val detailText by lazy {
        requireView().findViewById<TextView>(R.id.setup_text_info)
    }

    private val setupButton by lazy {
        requireView().findViewById<Button>(R.id.setup_button_timezone)
    }

    override val layoutId: Int
        get() = R.layout.setup_fragment_timezone

    private fun onSetupClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Opens SubSettings by explicit class name, names the time zone fragment in an extra and
        // passes an empty back-text extra.
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(
                    ":settings:show_fragment",
                    "com.android.settings.datetime.timezone.TimeZoneSettings"
                )
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    override fun onResume() {
        super.onResume()

        val tz = TimeZone.getDefault()
        // getOffset includes any daylight saving in effect now; a zone at UTC+5:30 gives 19800000
        // ms, which is 330 minutes.
        val offsetMinutes = tz.getOffset(System.currentTimeMillis()) / 60000
        // 330 minutes gives 5 and 30, so UTC+5:30; for -210, integer division gives -3 and the
        // absolute remainder gives 30, so UTC-3:30.
        val tzString = String.format(Locale.getDefault(), "%s (%s UTC%+d:%02d)",
            tz.displayName, tz.id, offsetMinutes / 60, abs(offsetMinutes % 60))
        detailText.text = getString(R.string.fragment_timezone_detail, tzString)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupButton.setOnClickListener(this::onSetupClick)
    }

    companion object TimezoneFactory {
        fun create(listener: OnPageActionListener): TimezoneSetupFragment {
            val fragment = TimezoneSetupFragment()
            fragment.setListener(listener)
            return fragment
        }
    }
}
