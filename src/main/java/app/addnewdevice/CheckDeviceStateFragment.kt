/*
 * Shows the device-state screen and turns its two controls into scan callbacks on the hosting
 * activity: the next button calls onScanStarted and the LED-not-flashing text calls onScanStopped.
 * The activity is cast to ScanProgressListener when the fragment is attached and is held weakly,
 * so a click after the activity is gone does nothing.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.AddNewDeviceCheckDeviceStateBinding
import java.lang.ref.WeakReference

/**
 * Forwards the user's answer about the device state to the hosting activity.
 */
class CheckDeviceStateFragment : Fragment() {

    private lateinit var viewModel: DeviceBinder
    private var listenerRef: WeakReference<ScanProgressListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listenerRef = WeakReference(requireActivity() as ScanProgressListener)
        } catch (e: ClassCastException) {
            // A host that is not a ScanProgressListener fails right away at attach time, with a
            // message naming the activity.
            throw ClassCastException("${requireActivity()} must implement ICheckDeviceStateFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares one DeviceBinder with the other steps of
        // the flow.
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val binding = AddNewDeviceCheckDeviceStateBinding.inflate(inflater, container, false)
        binding.nextButton.setOnClickListener(this::onPrimaryClicked)
        binding.ledNotFlashingText.setOnClickListener(this::onSecondaryClicked)
        return binding.root
    }

    private fun onPrimaryClicked(view: View) {
        listenerRef?.get()?.onScanStarted()
    }

    private fun onSecondaryClicked(view: View) {
        listenerRef?.get()?.onScanStopped()
    }
}
