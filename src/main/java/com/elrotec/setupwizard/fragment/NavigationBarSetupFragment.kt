/*
 * Lets the user choose gesture, two-button or three-button navigation. A choice passes the
 * matching overlay package to FinishSetupFragment's overlayManager, recolors the labels and
 * updates the preview image and description. A click commits an overlay, while a focus change only
 * swaps the preview and text. The view setup first shows the mode from the framework config, then
 * hides the two-button option and simulates a click on the gesture button. As a result, the page
 * opens with gestures selected and the gestural overlay already set.
 */
package com.elrotec.setupwizard.fragment

import android.os.Bundle
import android.view.View
import android.view.WindowManagerPolicyConstants.NAV_BAR_MODE_2BUTTON
import android.view.WindowManagerPolicyConstants.NAV_BAR_MODE_3BUTTON
import android.view.WindowManagerPolicyConstants.NAV_BAR_MODE_GESTURAL
import android.widget.ImageView
import android.widget.TextView
import com.elrotec.setupwizard.R
import com.google.android.material.button.MaterialButton

class NavigationBarSetupFragment : SetupFragment() {

    // 0 = three buttons, 1 = two buttons, 2 = gestures
    private val navigationMode: Int
        get() = requireContext().resources.getInteger(
            com.android.internal.R.integer.config_navBarInteractionMode
        )

    private val gestureButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.setup_navbar_button_gesture)
    }

    private val twoButtonButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.setup_navbar_button_2button)
    }

    private val threeButtonButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.setup_navbar_button_3button)
    }

    private val infoText by lazy {
        requireView().findViewById<TextView>(R.id.setup_text_navbar_info)
    }

    private val previewImage by lazy {
        requireView().findViewById<ImageView>(R.id.setup_image_preview)
    }

    override val layoutId: Int
        get() = R.layout.setup_fragment_navbar

    /**
     * A click commits the overlay and then refreshes the labels and preview; the focus handler
     * below only refreshes the preview.
     */
    private fun onGestureClick(@Suppress("UNUSED_PARAMETER") view: View) {
        FinishSetupFragment.overlayManager.setNavigationOverlay(OVERLAY_NAVBAR_GESTURE)
        updateButtons(NAV_BAR_MODE_GESTURAL)
        applyMode(NAV_BAR_MODE_GESTURAL)
    }

    private fun onGestureFocusChange(@Suppress("UNUSED_PARAMETER") view: View, focus: Boolean) {
        if (focus) applyMode(NAV_BAR_MODE_GESTURAL)
    }

    private fun onTwoButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        FinishSetupFragment.overlayManager.setNavigationOverlay(OVERLAY_NAVBAR_2BUTTON)
        updateButtons(NAV_BAR_MODE_2BUTTON)
        applyMode(NAV_BAR_MODE_2BUTTON)
    }

    private fun onTwoButtonFocusChange(@Suppress("UNUSED_PARAMETER") view: View, focus: Boolean) {
        if (focus) applyMode(NAV_BAR_MODE_2BUTTON)
    }

    private fun onThreeButtonClick(@Suppress("UNUSED_PARAMETER") view: View) {
        FinishSetupFragment.overlayManager.setNavigationOverlay(OVERLAY_NAVBAR_3BUTTON)
        updateButtons(NAV_BAR_MODE_3BUTTON)
        applyMode(NAV_BAR_MODE_3BUTTON)
    }

    private fun onThreeButtonFocusChange(@Suppress("UNUSED_PARAMETER") view: View, focus: Boolean) {
        if (focus) applyMode(NAV_BAR_MODE_3BUTTON)
    }

    /**
     * Each button is compared with its own constant, so at most one label is highlighted; a mode
     * that matches none leaves all three white.
     */
    private fun updateButtons(mode: Int) {
        setLabelColor(gestureButton, mode == NAV_BAR_MODE_GESTURAL)
        setLabelColor(twoButtonButton, mode == NAV_BAR_MODE_2BUTTON)
        setLabelColor(threeButtonButton, mode == NAV_BAR_MODE_3BUTTON)
    }

    private fun setLabelColor(button: MaterialButton, selected: Boolean) {
        button.setTextColor(
            resources.getColor(
                if (selected) R.color.colorPrimary else android.R.color.white,
                null
            )
        )
    }

    /**
     * The when has no else, so a value that matches none of the three constants leaves the image
     * and text unchanged.
     */
    private fun applyMode(mode: Int) {
        when (mode) {
            NAV_BAR_MODE_3BUTTON -> applyPreview(R.drawable.img_laduc_navbar3button, R.string.fragment_navbar_3button_desc)
            NAV_BAR_MODE_2BUTTON -> applyPreview(R.drawable.img_laduc_navbar2button, R.string.fragment_navbar_2button_desc)
            NAV_BAR_MODE_GESTURAL -> applyPreview(R.drawable.img_laduc_navbargesture, R.string.fragment_navbar_gesture_desc)
        }
    }

    private fun applyPreview(imageId: Int, textId: Int) {
        previewImage.setImageResource(imageId)
        infoText.setText(textId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For example, a config value of 2 highlights the gesture label and shows the gesture
        // image and text.
        updateButtons(navigationMode)
        applyMode(navigationMode)

        gestureButton.setOnClickListener(this::onGestureClick)
        gestureButton.setOnFocusChangeListener(this::onGestureFocusChange)
        twoButtonButton.setOnClickListener(this::onTwoButtonClick)
        twoButtonButton.setOnFocusChangeListener(this::onTwoButtonFocusChange)
        threeButtonButton.setOnClickListener(this::onThreeButtonClick)
        threeButtonButton.setOnFocusChangeListener(this::onThreeButtonFocusChange)
        // GONE takes the button out of the layout, so the user cannot reach it, even though its
        // listeners are set.
        twoButtonButton.visibility = View.GONE

        // performClick runs onGestureClick right away, which replaces what the config-based calls
        // above showed and sets the gestural overlay before any user input.
        gestureButton.performClick()
    }

    companion object NavigationBarFactory {
        private const val OVERLAY_NAVBAR_GESTURE = "com.android.internal.systemui.navbar.gestural"
        private const val OVERLAY_NAVBAR_2BUTTON = "com.android.internal.systemui.navbar.twobutton"
        private const val OVERLAY_NAVBAR_3BUTTON = "com.android.internal.systemui.navbar.threebutton"

        fun create(listener: OnPageActionListener): NavigationBarSetupFragment {
            val fragment = NavigationBarSetupFragment()
            fragment.setListener(listener)
            return fragment
        }
    }
}
