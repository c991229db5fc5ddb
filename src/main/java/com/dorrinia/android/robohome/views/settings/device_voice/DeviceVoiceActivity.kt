/*
 * Hosts the voice settings screen for one device, showing either a voice list fragment or a
 * voice-change fragment in a single container. onCreate binds the view model to the device id
 * taken from the intent. onStart fetches the voices and picks the fragment from the device's
 * current state. The reset and onConfirmed callbacks swap fragments later, and onDestroy releases
 * the view model.
 */
package com.dorrinia.android.robohome.views.settings.device_voice

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.binding.DeviceVoiceBinding
import app.model.DeviceState
import app.voice.Resettable
import app.voice.VoiceChangeConfirmListener
import app.voice.VoiceChangeFragment
import app.voice.VoiceChangeViewModel
import app.voice.VoiceSelectFragment as VoiceListFragment
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import activity.BaseActivity
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

class DeviceVoiceActivity : BaseActivity(), TitleBarListener, Resettable, VoiceChangeConfirmListener {

    private lateinit var toolbar: CenterToolbar
    private lateinit var viewModel: VoiceChangeViewModel

    override fun onTitleBarAction(element: TitleBarPart) {
        when (element) {
            TitleBarPart.BACK -> {
                finish()
            }
            else -> {}
        }
    }

    /**
     * Puts the voice-change fragment back into the container in place of whatever fragment is
     * showing there.
     */
    override fun reset() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, VoiceChangeFragment())
            .commit()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DeviceVoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolbar = binding.toolbar

        viewModel = ViewModelProvider(this).get(VoiceChangeViewModel::class.java)
        // If the extra is missing, no device is bound and setVoiceDevice is not called. The screen
        // still starts with no device.
        val deviceId = intent.getStringExtra("INTENT.INTENT_DEVICE_ID")
        if (deviceId != null) {
            viewModel.bindDevice(deviceId)
            // The device reference is read through get() and may be null, in which case null is
            // passed on as the voice device.
            val deviceData = viewModel.deviceRef?.get()?.device
            viewModel.setVoiceDevice(deviceData)
        }

        toolbar.setDelegate(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }

    /**
     * This runs each time the activity comes back to the foreground, so the fragment is chosen
     * again and replaces the one shown before.
     */
    override fun onStart() {
        super.onStart()

        viewModel.fetchVoices()

        val transaction = supportFragmentManager.beginTransaction()
        val deviceState = viewModel.deviceRef?.get()?.stateSubject?.value
        // A device that is still updating its speech reopens on the change fragment instead of the
        // list.
        if (deviceState == DeviceState.SPEECH_UPDATING) {
            transaction.replace(R.id.fragment_container, VoiceChangeFragment())
        } else {
            transaction.replace(R.id.fragment_container, VoiceListFragment())
        }
        transaction.commit()
    }

    /**
     * Once a change is confirmed, the list fragment replaces the change fragment.
     */
    override fun onConfirmed() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, VoiceListFragment())
            .commit()
    }
}
