/*
 * Shows the bound-device confirmation and passes a tap on the confirm button to the host activity
 * through BindSuccessListener. The listener is resolved in onAttach, so attaching to an activity
 * that does not implement it fails at once with a ClassCastException.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.BindSuccessBinding
import java.lang.ref.WeakReference

/**
 * Congratulates the user on a successfully bound device.
 *
 */
class BindSuccessFragment : Fragment() {
    private var listenerRef: WeakReference<BindSuccessListener>? = null
    private lateinit var viewModel: DeviceBinder

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A weak reference leaves the activity collectable; if it is gone, the confirm tap is
            // silently dropped.
            listenerRef = WeakReference<BindSuccessListener>(
                (requireActivity() as BindSuccessListener),
            )
        } catch (e: ClassCastException) {
            throw ClassCastException(
                (
                    requireActivity()
                        .toString() + " must implement IBindSuccessFragmentListener."
                    ),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity-scoped, so this shares one DeviceBinder with the other fragments of the same
        // activity.
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: BindSuccessBinding = BindSuccessBinding.inflate(
            inflater,
            container,
            false,
        )
        // The click goes to onContinueClicked, which ignores the view argument.
        binding.confirmButton.setOnClickListener { view -> onContinueClicked(view) }
        return binding.getRoot()
    }

    private fun onContinueClicked(view: View?) {
        listenerRef?.get()?.onBindSuccessConfirm()
    }
}
