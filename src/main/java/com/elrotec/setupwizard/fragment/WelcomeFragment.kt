package com.elrotec.setupwizard.fragment

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrotec.setupwizard.R
import utils.SystemUtils

class WelcomeFragment : SetupFragment() {

    private val imageView by lazy {
        requireView().findViewById<ImageView>(R.id.setup_image_top)
    }

    override val layoutId: Int
        get() = R.layout.setup_fragment_welcome
    private val tapTimes = LongArray(5)

    // Five taps within one second open the factory test tool
    private fun onImageTap(@Suppress("UNUSED_PARAMETER") view: View) {
        // Shifts the window left so tapTimes keeps the five most recent tap times, oldest first.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.size - 1)
        tapTimes[tapTimes.size - 1] = SystemClock.uptimeMillis()

        // Slots start at 0, so the first four taps cannot trigger until uptime passes one second.
        if (tapTimes[tapTimes.size - 1] - tapTimes[0] <= 1000L) {
            val component = ComponentName.createRelative("com.elrotec.factorytest", ".ValidationToolsMainActivity")
            val intent = Intent().setComponent(component)
            // The array is not cleared, so each further tap within one second of the tap four taps
            // earlier opens the tool again. On a device without the tool the taps do nothing.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView.setOnClickListener(this::onImageTap)
        // Keeps the hidden tap target out of focus navigation.
        imageView.focusable = View.NOT_FOCUSABLE

        // The model name is prefixed with a fixed brand word before it is put into the message.
        val message = requireContext().getString(R.string.fragment_welcome_message, "Acme ${SystemUtils.getDeviceModel()}")
        requireView().findViewById<TextView>(R.id.setup_text_welcome_message).text = message
    }

    companion object WelcomeFactory {
        fun create(listener: OnPageActionListener): WelcomeFragment {
            val fragment = WelcomeFragment()
            fragment.setListener(listener)
            return fragment
        }
    }
}
