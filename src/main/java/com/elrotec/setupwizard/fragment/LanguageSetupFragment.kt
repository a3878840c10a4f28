/*
 * Wizard page for choosing the system language. Each of the English, Traditional Chinese and
 * Simplified Chinese buttons picks a matching locale from the available ones, applies it through
 * LocalePicker and sets a matching system time zone. The fourth button opens the Settings locale
 * list editor instead. Button highlighting reflects Locale.getDefault() at the moment the view is
 * created.
 */
package com.elrotec.setupwizard.fragment

import android.app.AlarmManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.android.internal.app.LocalePicker
import com.google.android.material.button.MaterialButton
import com.elrotec.setupwizard.R
import java.util.Locale

class LanguageSetupFragment : SetupFragment() {
    private val englishButton: MaterialButton by lazy {
        requireView().findViewById(R.id.language_selection_english)
    }

    private val traditionalChineseButton: MaterialButton by lazy {
        requireView().findViewById(R.id.language_selection_traditional_chinese)
    }

    private val simplifiedChineseButton: MaterialButton by lazy {
        requireView().findViewById(R.id.language_selection_simplified_chinese)
    }

    private val otherLanguageButton: MaterialButton by lazy {
        requireView().findViewById(R.id.language_selection_other_language)
    }

    private val alarmManager: AlarmManager by lazy {
        requireContext().getSystemService(AlarmManager::class.java)
    }

    private fun onEnglishClicked(locales: Array<Locale>, view: View) {
        // firstOrNull yields null when no available locale is en_US. The same holds for the other
        // two handlers with their own country.
        val newLocale = locales.firstOrNull { it.language == "en" && it.country == "US" }
        LocalePicker.updateLocale(newLocale)
        // Each language choice also sets one time zone that goes with it.
        alarmManager.setTimeZone("America/New_York")
    }

    private fun onTraditionalChineseClicked(locales: Array<Locale>, view: View) {
        val newLocale = locales.firstOrNull { it.language == "zh" && it.country == "TW" }
        LocalePicker.updateLocale(newLocale)
        alarmManager.setTimeZone("Asia/Taipei")
    }

    private fun onSimplifiedChineseClicked(locales: Array<Locale>, view: View) {
        val newLocale = locales.firstOrNull { it.language == "zh" && it.country == "CN" }
        LocalePicker.updateLocale(newLocale)
        alarmManager.setTimeZone("Asia/Shanghai")
    }

    private fun onOtherLanguageClicked(view: View) {
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment", "com.android.settings.localepicker.LocaleListEditor")
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /**
     * English matches any country, while Chinese needs TW or CN. For example, en_GB highlights
     * English, but zh_HK highlights no button at all, since its language is zh and its country is
     * neither TW nor CN.
     */
    private fun updateButtonStates() {
        val currentLocale = Locale.getDefault()
        setButtonSelected(
            englishButton,
            currentLocale.language == "en"
        )
        setButtonSelected(
            traditionalChineseButton,
            currentLocale.language == "zh" && currentLocale.country == "TW"
        )
        setButtonSelected(
            simplifiedChineseButton,
            currentLocale.language == "zh" && currentLocale.country == "CN"
        )
        setButtonSelected(
            otherLanguageButton,
            currentLocale.language != "en" && currentLocale.language != "zh"
        )
    }

    /**
     * Highlighting is done only through text color: the selected button uses the switch thumb tint
     * and the others use white.
     */
    private fun setButtonSelected(button: MaterialButton, selected: Boolean) {
        button.setTextColor(resources.getColor(
            if (selected) R.color.switch_thumb_tint_color else android.R.color.white,
            null
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is fetched once and shared by the three locale handlers.
        val locales = Locale.getAvailableLocales()

        englishButton.setOnClickListener { onEnglishClicked(locales, it) }
        traditionalChineseButton.setOnClickListener { onTraditionalChineseClicked(locales, it) }
        simplifiedChineseButton.setOnClickListener { onSimplifiedChineseClicked(locales, it) }
        otherLanguageButton.setOnClickListener { onOtherLanguageClicked(it) }

        // Runs only here, so the highlight changes again only when a new view is created, for
        // example when SetupActivity rebuilds its adapter on a configuration change.
        updateButtonStates()
    }

    override val layoutId = R.layout.setup_language_fragment

    /**
     * Builds the page with its listener already attached, as SetupActivity's adapter expects.
     */
    companion object Factory {
        fun create(onPageActionListener: SetupFragment.OnPageActionListener) =
            LanguageSetupFragment().also { it.setListener(onPageActionListener) }
    }
}
