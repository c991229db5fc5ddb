package com.dorrinia.android.robohome.views.settings.share_device

import android.os.Bundle
import activity.BaseActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.ActivityShareDeviceBinding
import app.device.DeviceSessionManager
import app.lanteto.LanteToFragment
import app.lanteto.LanteToViewModel
import app.lanteto.ShareDeviceFragment
import app.lanteto.AddShareFragment
import app.lanteto.ShareManagerFragment
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

/**
 * Sharing of one device (the owner's settings entry): a menu of manage shares, share with an
 * account and random share, each opening its own page above the menu. The pages share the
 * activity's LanteToViewModel, which holds the device and its controller.
 */
class ShareDeviceActivity : BaseActivity(), TitleBarListener,
    ShareDeviceFragment.IShareDeviceInteraction,
    AddShareFragment.IAddShareInteraction,
    LanteToFragment.ILanteToInteraction {

    private lateinit var toolbar: CenterToolbar
    private lateinit var viewModel: LanteToViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityShareDeviceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.toolbar
        toolbar.setDelegate(this)
        toolbar.setTitle(R.string.activity_device_setting_item_share_device)

        // Set before any page is made, since every page reads the device from the view model.
        viewModel = ViewModelProvider(this)[LanteToViewModel::class.java]
        intent.getStringExtra("INTENT.INTENT_DEVICE_ID")?.let {
            val deviceRef = DeviceSessionManager.getInstance().findDeviceRefById(it)
            viewModel.setViewRef(deviceRef)
            viewModel.setDevice(deviceRef?.get()?.device)
        }

        // Back from a page shows the menu again, with its title and without the share button.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                toolbar.setTitle(R.string.activity_device_setting_item_share_device)
                toolbar.setRightButtonVisibility(true)
            }
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.share_device_root, ShareDeviceFragment())
                .commit()
        }
    }

    private fun showPage(page: Fragment, titleRes: Int) {
        toolbar.setTitle(titleRes)
        supportFragmentManager.beginTransaction()
            .replace(R.id.share_device_root, page)
            .addToBackStack(null)
            .commit()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        when (element) {
            TitleBarPart.BACK -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
            // Only the random share page shows the right text: it saves that page's settings.
            TitleBarPart.RIGHT_TEXT -> {
                (supportFragmentManager.findFragmentById(R.id.share_device_root) as? LanteToFragment)?.deleteTrialDevice()
            }
            else -> {
            }
        }
    }

    override fun onManageShare() {
        showPage(ShareManagerFragment(), R.string.fragment_share_management_title)
    }

    override fun onShareToUser() {
        showPage(AddShareFragment(), R.string.fragment_device_share_text_share_to_account)
    }

    override fun onLanteTo() {
        showPage(LanteToFragment(), R.string.fragment_random_share_title)
        toolbar.setRightButtonText(R.string.fragment_random_share_toolbar_share)
        // The toolbar's visibility flag reads inverted: false shows the text.
        toolbar.setRightButtonVisibility(false)
    }

    /** An invitation was sent (or the account already uses the device): back to the menu. */
    override fun onShareFinished() {
        supportFragmentManager.popBackStack()
    }

    /** The random share settings were saved and read back: back to the menu, which shows them on. */
    override fun onShareConfigSaved() {
        supportFragmentManager.popBackStack()
    }

    /** The random share page names its toolbar action (the save button) after a stop. */
    override fun setToolbarTitle(toolbarTitle: String) {
        toolbar.setRightButtonText(toolbarTitle)
    }
}
