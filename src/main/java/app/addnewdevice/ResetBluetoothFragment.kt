/*
 * Shows how to reset the device's Bluetooth and reports a tap on its button to the host activity
 * through ResetBluetoothListener, which onAttach resolves once.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.ResetBluetoothBinding
import java.lang.ref.WeakReference

/**
 * Shows the user how to reset the device's Bluetooth.
 *
 */
class ResetBluetoothFragment : Fragment() {
    private var listenerRef: WeakReference<ResetBluetoothListener>? = null
    private lateinit var viewModel: DeviceBinder

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Held weakly, so once the activity is collected, onResetClicked finds null and does
            // nothing.
            listenerRef = WeakReference<ResetBluetoothListener>(
                requireActivity() as ResetBluetoothListener,
            )
        } catch (e: ClassCastException) {
            // The rethrown exception names the host activity that lacks the listener interface.
            throw ClassCastException(
                requireActivity()
                    .toString() + " must implement IResetBluetoothFragmentListener",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the activity as the owner, so this DeviceBinder is the same instance the sibling
        // fragments see.
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: ResetBluetoothBinding = ResetBluetoothBinding.inflate(
            inflater,
            container,
            false,
        )
        // The click handler ignores the view and only forwards the event.
        binding.button.setOnClickListener { view -> onResetClicked(view) }
        return binding.getRoot()
    }

    private fun onResetClicked(view: View?) {
        listenerRef?.get()?.onResetConfirm()
    }
}
