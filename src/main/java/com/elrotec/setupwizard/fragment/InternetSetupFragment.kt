/*
 * Wizard page that shows the Wi-Fi connection state and holds back advancing until the connection
 * is complete, unless the user confirms a dialog. A broadcast receiver for network state changes
 * refreshes the status text; it is registered in onViewCreated and removed in onDestroyView, so it
 * is active only while the view exists. A button opens the system Wi-Fi settings screen.
 */
package com.elrotec.setupwizard.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elrotec.setupwizard.R
import ui.showDialog

class InternetSetupFragment : SetupFragment() {
    private val wifiManager: WifiManager by lazy {
        requireContext().getSystemService(WifiManager::class.java)
    }

    /**
     * These lazy views resolve on first use, which must come after the view has been created.
     */
    private val openWlanSettingsButton: Button by lazy {
        requireView().findViewById(R.id.open_wlan_settings_button)
    }

    private val connectionText: TextView by lazy {
        requireView().findViewById(R.id.connection_text)
    }

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateConnectionStatus()
        }
    }

    /**
     * Calls the base performNext directly, skipping the connection check in the override below.
     */
    private fun onWifiDialogConfirmed(dialog: DialogInterface, which: Int) {
        super.performNext()
    }

    private fun onOpenWlanSettingsClicked(view: View) {
        // Starts the Settings app's SubSettings activity with the Wi-Fi settings fragment as its
        // content, clearing that activity's task first.
        startActivity(
            Intent()
                .setClassName("com.android.settings", "com.android.settings.SubSettings")
                .putExtra(":settings:show_fragment", "com.android.settings.wifi.WifiSettings")
                .putExtra(":settings:extra_prefs_set_back_text", "")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openWlanSettingsButton.setOnClickListener { onOpenWlanSettingsClicked(it) }

        // Registered once the view exists and paired with unregisterReceiver in onDestroyView;
        // registering twice without onDestroyView would leak a receiver.
        requireContext().registerReceiver(
            connectionReceiver,
            IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        )

        updateConnectionStatus()
    }

    override fun performNext() {
        // Only SupplicantState.COMPLETED counts as connected. In any other state the dialog asks
        // for confirmation, and Cancel leaves the user on this page.
        if (wifiManager.connectionInfo.supplicantState == SupplicantState.COMPLETED)
            super.performNext()
        else
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.activity_setup_wifi_dialog_message)
                .setPositiveButton(R.string.activity_setup_wifi_dialog_ok) { dialog, which ->
                    onWifiDialogConfirmed(dialog, which)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create().showDialog()
    }

    /**
     * Runs from onViewCreated and from every network state broadcast. When COMPLETED it shows the
     * connected text followed by an SSID line; otherwise it shows the not-connected text.
     */
    fun updateConnectionStatus() {
        connectionText.text = wifiManager.connectionInfo.run {
            when (supplicantState) {
                SupplicantState.COMPLETED ->
                    "${getString(R.string.activity_setup_wifi_connected)}\n" +
                            getString(R.string.activity_setup_current_ssid_format, this.ssid)
                else -> getString(R.string.activity_setup_not_connected)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Matches the registration in onViewCreated.
        requireContext().unregisterReceiver(connectionReceiver)
    }

    override val layoutId = R.layout.setup_internet_fragment

    /**
     * Builds the page with its listener already attached, as SetupActivity's adapter expects.
     */
    companion object Factory {
        fun create(onPageActionListener: SetupFragment.OnPageActionListener) =
            InternetSetupFragment().also { it.setListener(onPageActionListener) }
    }
}
