/*
 * Shows why binding failed and passes a tap on the retry button to the host activity, which must
 * implement BindFailListener. The failure code given to the constructor picks one reason string in
 * onCreateView. The listener is captured in onAttach and is read only when the retry button is
 * clicked.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.BindFailBinding
import app.device.ConnectErrorCode
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * Tells the user that the device could not be bound.
 *
 * Contains a "try again" button, which notifies the listener.
 *
 */
class BindFailFragment() : Fragment() {

    /**
     * Defaults to BIND_TIMEOUT, so a fragment built through the no-argument constructor, including
     * one the framework re-creates, shows the timeout reason.
     */
    private var reason: ConnectErrorCode = ConnectErrorCode.BIND_TIMEOUT
    constructor(reason: ConnectErrorCode) : this() {
        this.reason = reason
    }

    private var listenerRef: WeakReference<BindFailListener>? = null
    private lateinit var viewModel: DeviceBinder

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Held weakly, so a retry tap after the host activity has been collected does nothing,
            // and the fragment does not keep the activity reachable.
            listenerRef = WeakReference<BindFailListener>(requireActivity() as BindFailListener)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                requireActivity()
                    .toString() + " must implement IBindFailFragmentListener",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this returns the same DeviceBinder instance that the other
        // fragments of that activity get.
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: BindFailBinding = BindFailBinding.inflate(
            inflater,
            container,
            false,
        )
        // Several codes share a message. UNABLE_TO_CONNECT_WIFI and DEVICE_DATA_LOSS both show
        // reason one, and INVALID_DEVICE_METADATA and INVALID_DEVICE both show reason four. Any
        // code not listed falls back to the same text as API_REQUEST_FAILED.
        binding.reasonText.text = when (reason) {
            ConnectErrorCode.UNABLE_TO_CONNECT_WIFI -> getString(R.string.activity_add_new_device_text_fail_reason_one)
            ConnectErrorCode.API_REQUEST_FAILED -> getString(R.string.activity_add_new_device_text_fail_reason_three)
            ConnectErrorCode.INVALID_DEVICE_METADATA -> getString(R.string.activity_add_new_device_text_fail_reason_four)
            ConnectErrorCode.DEVICE_DATA_LOSS -> getString(R.string.activity_add_new_device_text_fail_reason_one)
            ConnectErrorCode.INVALID_DEVICE -> getString(R.string.activity_add_new_device_text_fail_reason_four)
            ConnectErrorCode.INVALID_WIFI_AUTH_INFO -> getString(R.string.activity_add_new_device_text_fail_reason_five)
            ConnectErrorCode.BIND_TIMEOUT -> getString(R.string.activity_add_new_device_text_fail_reason_eight)
            else -> getString(R.string.activity_add_new_device_text_fail_reason_three)
        }
        binding.retryButton.setOnClickListener { view -> onRetryClicked(view) }
        return binding.getRoot()
    }

    private fun onRetryClicked(view: View?) {
        listenerRef?.get()?.onBindFailRetry()
    }
}
