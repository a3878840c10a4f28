package com.elrotec.setupwizard.fragment

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.elrotec.setupwizard.R
import com.elrotec.setupwizard.activity.SetupActivity
import utils.OverlayManager

class FinishSetupFragment : SetupFragment() {

    override val layoutId: Int
        get() = R.layout.setup_fragment_finish

    /**
     * On the last page Next completes setup instead of moving on: the device is marked set up, the
     * wizard stops being a home screen and the chosen launcher takes over.
     */
    override fun performNext() {
        val context = requireContext()
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        Settings.Secure.putInt(context.contentResolver, Settings.Secure.USER_SETUP_COMPLETE, 1)
        // DONT_KILL_APP keeps this process alive after its own component is disabled, so the
        // launcher start and finish() below still run.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, SetupActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        // Nothing is started when no launcher was found on the launcher page.
        ComponentName.unflattenFromString(LauncherSetupFragment.selectedPackage)?.let {
            // NEW_TASK puts the launcher in a task of its own instead of the wizard's, which
            // finish() below ends.
            startActivity(Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        requireActivity().finish()
    }

    companion object FinishFactory {
        val overlayManager = OverlayManager()

        fun create(listener: OnPageActionListener): FinishSetupFragment {
            val fragment = FinishSetupFragment()
            fragment.setListener(listener)
            return fragment
        }
    }
}
