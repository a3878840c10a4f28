/*
 * Lets the user pick one of two home apps, highlights the chosen button, swaps the preview image
 * and makes the pick the system default through SystemUtils. A click commits a choice. Focus only
 * changes the preview, so moving focus across the buttons leaves the default alone. The view setup
 * commits the AOSP option before any input. The result goes into the companion's selectedPackage,
 * which every instance shares and only this class can write.
 */
package com.elrotec.setupwizard.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.elrotec.setupwizard.R
import com.google.android.material.button.MaterialButton
import utils.SystemUtils
import java.io.File

class LauncherSetupFragment : SetupFragment() {

    private val aospButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.setup_launcher_button_aosp)
    }

    private val odinButton by lazy {
        requireView().findViewById<MaterialButton>(R.id.setup_launcher_button_odin)
    }

    private val previewImage by lazy {
        requireView().findViewById<ImageView>(R.id.setup_image_preview)
    }
    override val layoutId: Int
        get() = R.layout.setup_fragment_launcher

    /**
     * The selected label gets the primary color and the other gets white; getColor gets a null
     * theme, so no theme attributes are resolved.
     */
    private fun setLabelColor(button: MaterialButton, selected: Boolean) {
        button.setTextColor(
            resources.getColor(
                if (selected) R.color.colorPrimary else android.R.color.white,
                null
            )
        )
    }

    /**
     * The two buttons get opposite flags, so exactly one label is highlighted at a time.
     */
    private fun selectLauncher(aosp: Boolean) {
        setLabelColor(aospButton, aosp)
        setLabelColor(odinButton, !aosp)
    }

    private fun updatePreview(aosp: Boolean) {
        if (!aosp) {
            previewImage.setImageResource(R.drawable.img_odin_launcher)
        } else {
            // A vendor-provided preview takes precedence over the bundled one
            val file = File("/vendor/etc/res/SetupWizard/img_aosp_launcher.png")

            // The file is checked on every call, so a vendor preview added later shows up on the
            // next click or focus.
            if (file.exists()) {
                previewImage.setImageBitmap(BitmapFactory.decodeFile(file.path))
            } else {
                previewImage.setImageResource(R.drawable.img_aosp_launcher)
            }
        }
    }

    private fun onAospClick(@Suppress("UNUSED_PARAMETER") view: View) {
        selectLauncher(true)
        updatePreview(true)
        // This path stores whatever setDefaultLauncher returns, while the Odin path ignores that
        // return value and stores the starting activity name.
        selectedPackage = SystemUtils.setDefaultLauncher(requireContext(), AOSP_LAUNCHER)
    }

    private fun onAospFocusChange(@Suppress("UNUSED_PARAMETER") view: View, focus: Boolean) {
        if (focus) updatePreview(true)
    }

    private fun onOdinClick(@Suppress("UNUSED_PARAMETER") view: View) {
        selectLauncher(false)
        updatePreview(false)
        SystemUtils.setDefaultLauncher(requireContext(), ODIN_LAUNCHER)
        selectedPackage = ODIN_STARTING_ACTIVITY
    }

    private fun onOdinFocusChange(@Suppress("UNUSED_PARAMETER") view: View, focus: Boolean) {
        if (focus) updatePreview(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view creation starts from the AOSP choice and applies it as default at once, so
        // leaving the page untouched keeps that launcher.
        selectLauncher(true)
        updatePreview(true)
        selectedPackage = SystemUtils.setDefaultLauncher(requireContext(), AOSP_LAUNCHER)

        aospButton.setOnClickListener(this::onAospClick)
        aospButton.setOnFocusChangeListener(this::onAospFocusChange)
        odinButton.text = odinButton.context.getString(R.string.fragment_launcher_odin, SystemUtils.getDeviceModel())
        odinButton.setOnClickListener(this::onOdinClick)
        odinButton.setOnFocusChangeListener(this::onOdinFocusChange)
    }

    companion object LauncherFactory {
        private const val AOSP_LAUNCHER = "com.android.launcher3"
        private const val ODIN_LAUNCHER = "com.elrotec.odinlauncher/.activities.LauncherActivity"
        private const val ODIN_STARTING_ACTIVITY = "com.elrotec.odinlauncher/.activities.StartingActivity"
        /**
         * It lives in the companion, so it outlives any single fragment and holds the last choice
         * made on any instance.
         */
        var selectedPackage = ""
            private set

        fun create(listener: OnPageActionListener): LauncherSetupFragment {
            val fragment = LauncherSetupFragment()
            fragment.setListener(listener)
            return fragment
        }
    }
}
