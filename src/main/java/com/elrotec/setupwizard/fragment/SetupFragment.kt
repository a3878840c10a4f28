/*
 * Base class for wizard pages. It inflates the layout a subclass names through layoutId and
 * connects the back and next buttons to a listener that moves between pages. Clicks go through the
 * overridable performNext and performPrevious, which post the listener call instead of making it
 * inline.
 */
package com.elrotec.setupwizard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.elrotec.setupwizard.R

abstract class SetupFragment : Fragment() {

    interface OnPageActionListener {
        fun onPrevious(sender: SetupFragment)
        fun onNext(sender: SetupFragment)
    }

    private var listener: OnPageActionListener? = null
    /**
     * The first read must come after the view exists, because requireView throws before then; the
     * ?. calls below allow a layout without this button.
     */
    val backButton by lazy {
        requireView().findViewById<Button>(R.id.setup_button_back)
    }
    val nextButton by lazy {
        requireView().findViewById<Button>(R.id.setup_button_next)
    }

    abstract val layoutId: Int

    fun setListener(listener: OnPageActionListener) {
        this.listener = listener
    }

    private fun notifyNext() {
        listener?.onNext(this)
    }

    private fun notifyPrevious() {
        listener?.onPrevious(this)
    }

    private fun onBackClick(@Suppress("UNUSED_PARAMETER") view: View) {
        performPrevious()
    }

    private fun onNextClick(@Suppress("UNUSED_PARAMETER") view: View) {
        performNext()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButton?.setOnClickListener(this::onBackClick)
        nextButton?.setOnClickListener(this::onNextClick)
    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layoutId, container, false)

    open fun performNext() {
        // Posting delays the listener call until the current click handling returns; with no next
        // button, nothing is posted.
        nextButton?.post { notifyNext() }
    }

    open fun performPrevious() {
        backButton?.post { notifyPrevious() }
    }
}
