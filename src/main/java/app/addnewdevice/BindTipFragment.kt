/*
 * Shows a tip before binding and reports the confirm tap to the host activity through
 * BindTipListener. The listener is resolved once in onAttach and read on each click.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.BindTipBinding
import java.lang.ref.WeakReference

/**
 * Shows a tip before binding; the confirm button notifies the listener.
 *
 */
class BindTipFragment : Fragment() {
    private lateinit var viewModel: DeviceBinder
    private var listenerRef: WeakReference<BindTipListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement BindTipListener makes this cast fail, and the
            // rethrown exception names the host.
            listenerRef = WeakReference<BindTipListener>(activity as BindTipListener)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity
                    .toString() + " must implement IBindTipFragmentListener",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider is scoped to the activity, so this DeviceBinder instance is shared with the
        // other fragments of this activity.
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: BindTipBinding = BindTipBinding.inflate(inflater, container, false)
        binding.confirmButton.setOnClickListener { view -> onTipConfirmClicked(view) }
        return binding.getRoot()
    }

    private fun onTipConfirmClicked(view: View?) {
        // Does nothing when no listener was captured or the activity has been collected.
        listenerRef?.get()?.onBindTipConfirm()
    }
}
