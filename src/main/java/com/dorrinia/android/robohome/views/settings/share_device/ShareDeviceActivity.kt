package com.dorrinia.android.robohome.views.settings.share_device

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import app.binding.ActivityShareDeviceBinding
import app.device.DeviceSessionManager
import app.lanteto.LanteToFragment
import app.lanteto.LanteToViewModel
import app.lanteto.ShareDeviceFragment
import app.lanteto.ShareDeviceFragment2
import app.lanteto.ShareManagerFragment
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R

/**
 * Hosts the sharing screens of one device, all on one LanteToViewModel: the menu
 * (ShareDeviceFragment), then the shares and invitations (ShareManagerFragment), sharing to an
 * account (ShareDeviceFragment2) or random share (LanteToFragment). Each opens over the menu and
 * back returns to it.
 */
class ShareDeviceActivity : BaseActivity(), TitleBarListener, ShareDeviceFragment.IShareDeviceInteraction,
    ShareDeviceFragment2.IAddShareInteraction, LanteToFragment.ILanteToInteraction {

    private lateinit var binding: ActivityShareDeviceBinding
    private lateinit var viewModel: LanteToViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setDelegate(this)

        // The fragments take the device from the view model, so it is set before they are shown.
        viewModel = ViewModelProvider(this)[LanteToViewModel::class.java]
        intent.getStringExtra("INTENT.INTENT_DEVICE_ID")?.let { deviceId ->
            DeviceSessionManager.getInstance().findDeviceRefById(deviceId)?.let {
                viewModel.setViewRef(it)
                viewModel.setDevice(it.get()?.device)
            }
        }

        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                binding.toolbar.setTitle(R.string.activity_device_setting_item_share_device)
            }
        }
        binding.toolbar.setTitle(R.string.activity_device_setting_item_share_device)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.share_device_root, ShareDeviceFragment())
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }

    private fun open(fragment: Fragment, title: Int) {
        binding.toolbar.setTitle(title)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_from_right, R.anim.fragment_leave_to_right,
                R.anim.fragment_from_right, R.anim.fragment_leave_to_right)
            .replace(R.id.share_device_root, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onManageShare() = open(ShareManagerFragment(), R.string.fragment_share_management_title)

    override fun onShareToUser() = open(ShareDeviceFragment2(), R.string.activity_device_setting_item_share_device)

    override fun onLanteTo() = open(LanteToFragment(), R.string.fragment_random_share_title)

    override fun onShareFinished() {
        supportFragmentManager.popBackStack()
    }

    override fun onShareConfigSaved() {
        supportFragmentManager.popBackStack()
    }

    override fun setToolbarTitle(toolbarTitle: String) {
        binding.toolbar.setTitle(toolbarTitle)
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element != TitleBarPart.BACK) return
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }
}
