/*
 * Screen for choosing the device's voice and setting its volume through an activity-scoped
 * VoiceChangeViewModel, hosted by an activity that must be Resettable. onCreateView builds the
 * list and seek bar, and each onResume reloads the voices, the current voice and the stored
 * volume. A volume drag is sent only if onStartTrackingTouch arms pendingVolumeChange and no
 * programmatic progress change disarms it before onStopTrackingTouch. A voice tap must pass a
 * chain of checks and a confirmation before a preview starts. Rx subscriptions share one composite
 * that is cleared when the view is destroyed.
 */
package app.voice

import account.ui.DividerDecoration
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.FragmentDeviceVoiceChoiceBinding
import app.feedback.AppUtils
import app.ui.ProgressDialog
import com.tesla.android.vacuum.goog.R
import app.model.DeviceState
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference

/**
 * Passes itself weakly to the view model through setView and to the adapter as its selection
 * callback.
 */
class VoiceSelectFragment : Fragment(), SeekBar.OnSeekBarChangeListener, VoiceChangeListener, VoiceSelectionCallback {

    /**
     * These views are nulled in onDestroyView, so later uses through ?. do nothing once the view
     * is gone.
     */
    private var recyclerView: RecyclerView? = null
    private var seekBar: SeekBar? = null
    private var emptyView: TextView? = null
    private var progressDialog: ProgressDialog? = null

    private var adapter: VoiceListAdapter? = null

    private var viewModel: VoiceChangeViewModel? = null
    private lateinit var listener: WeakReference<Resettable>
    /**
     * Armed in onStartTrackingTouch and consumed by onStopTrackingTouch. onProgressChanged clears
     * it on any progress change not made by the user.
     */
    private var pendingVolumeChange = false

    /**
     * It is cleared rather than disposed, so the same container still accepts subscriptions after
     * the view is recreated.
     */
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()
    /**
     * Kept so that a repeated onResume can drop the previous voices request before it starts a new
     * one.
     */
    private var voicesSubscription: io.reactivex.disposables.Disposable? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so the instance is shared with the activity and outlives this
        // fragment's view.
        viewModel = activity?.run {
            ViewModelProvider(this)[VoiceChangeViewModel::class.java]
        }
        viewModel?.setView(WeakReference(this))
        // A host that is not Resettable fails here, at attach time, instead of later when reset is
        // called.
        try {
            listener = WeakReference(requireActivity() as Resettable)
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement IVoiceSelectFragment.")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val binding = FragmentDeviceVoiceChoiceBinding.inflate(inflater, container, false)
        recyclerView = binding.voiceRecycler
        seekBar = binding.volumeSeekBar
        emptyView = binding.noVoiceText
        seekBar?.setOnSeekBarChangeListener(this)

        // Each new view gets a fresh, empty adapter, and onResume refills it.
        adapter = VoiceListAdapter(WeakReference(this))
        recyclerView?.let {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            it.addItemDecoration(DividerDecoration())
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes pending voice and volume requests, so their callbacks cannot reach the views
        // released below.
        subscriptions.clear()
        this.recyclerView = null
        this.seekBar = null
        this.emptyView = null
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onResume() {
        super.onResume()
        // The empty text stays visible until voices arrive, and an error leaves it visible.
        emptyView?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
        // This is set before setVoices rebinds the rows, so the in-use label is correct when the
        // list appears.
        adapter?.setSelectedVoiceId(viewModel?.getCurrentVoiceId())
        val volume = viewModel?.deviceRef?.get()?.deviceStore?.voiceVolume
        if (volume != null) seekBar?.progress = volume

        // remove also disposes the old request, so only the latest onResume's result fills the
        // list.
        voicesSubscription?.let { subscriptions.remove(it) }
        viewModel?.getVoices()
                ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                ?.subscribeBy({ throwable: Throwable ->
                    timber.log.Timber.d(throwable)
                    emptyView?.visibility = View.VISIBLE
                }) { result ->
                    emptyView?.visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
                    recyclerView?.visibility = if (result.isEmpty()) View.GONE else View.VISIBLE
                    adapter?.setVoices(result)
                }
                ?.let { disposable ->
                    voicesSubscription = disposable
                    subscriptions.add(disposable)
                }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // If isBelowMinVersion is true and the device is not connected, the drag is refused and
        // the bar snaps back. If it is true and the device is connected, the change is armed. Any
        // other result shows a firmware update warning and snaps the bar back.
        if (viewModel?.isBelowMinVersion() == true) {
            if (!viewModel!!.isConnected()) {
                val state = viewModel?.deviceRef?.get()?.stateSubject?.value
                // FIRMWARE_UPDATING picks the firmware-updating message and SPEECH_UPDATING the
                // voice-updating one. Any other state, including null, picks the internal error.
                @StringRes val messageId =
                        when (state) {
                            DeviceState.FIRMWARE_UPDATING ->
                                R.string.activity_device_warning_firmware_updating_forbid_operating
                            DeviceState.SPEECH_UPDATING ->
                                R.string.activity_device_warning_voice_updating_forbid_operating
                            else -> R.string.warning_internal_error
                        }
                AppUtils.showAlertDialog(requireContext(), messageId)
                val volume = viewModel?.deviceRef?.get()?.deviceStore?.voiceVolume
                if (volume != null) this.seekBar?.progress = volume
                return
            }
            pendingVolumeChange = true
            return
        }
        @StringRes
        val messageId =
                if (viewModel?.deviceRef?.get()?.isDefaultDevice() == false)
                    R.string.warning_firmware_update_user
                else R.string.warning_firmware_update_owner
        AppUtils.showAlertDialog(requireContext(), messageId)
        val volume = viewModel?.deviceRef?.get()?.deviceStore?.voiceVolume
        if (volume != null) this.seekBar?.progress = volume
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // This is read before the pending check, and it is null only when the view has already
        // been destroyed.
        val progress = this.seekBar?.progress
        if (!pendingVolumeChange) return
        pendingVolumeChange = false
        if (progress == null) return
        // Replaces any earlier dialog, so only one is tracked and dismissed in onDestroyView.
        progressDialog?.dismiss()
        val dialog = ProgressDialog.Builder(requireContext()).create()
        progressDialog = dialog
        viewModel?.setVoiceVolume(progress)
                ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                ?.subscribeBy({
                    dialog.dismiss()
                    AppUtils.showAlertDialog(requireContext(),
                            R.string.activity_device_voice_warning_volume_setting_failed)
                    val volume = viewModel?.deviceRef?.get()?.deviceStore?.voiceVolume
                    if (volume != null) this.seekBar?.progress = volume
                }, { success: Boolean ->
                    dialog.dismiss()
                    if (success) viewModel?.stopPreview() else {
                        AppUtils.showAlertDialog(requireContext(),
                                R.string.activity_device_voice_warning_volume_setting_failed)
                        val volume = viewModel?.deviceRef?.get()?.deviceStore?.voiceVolume
                        if (volume != null) this.seekBar?.progress = volume
                    }
                })
                ?.let { d -> subscriptions.add(d) }
    }

    /**
     * The checks run in order, and the first failure shows its alert: trial device, missing view
     * model, isBelowMaxVersion not true, then canChangeVoice not true. The trial check uses a safe
     * call, so a null view model falls through to the second check.
     */
    override fun onVoiceSelected(voiceId: String) {
        if (viewModel?.getVoiceDevice()?.isTrial == true) {
            AppUtils.showAlertDialog(requireContext(), R.string.activity_random_try_warning_no_operate_permission)
            return
        } else if (viewModel == null) {
            AppUtils.showAlertDialog(requireContext(), R.string.warning_internal_error)
            return
        } else if (viewModel?.isBelowMaxVersion() != true) {
            @StringRes val messageId =
                    if (viewModel?.deviceRef?.get()?.isDefaultDevice() == false)
                        R.string.warning_firmware_update_user
                    else R.string.warning_firmware_update_owner
            AppUtils.showAlertDialog(requireContext(), messageId)
            return
        } else if (viewModel?.canChangeVoice() != true) {
            // A battery of 30 gives the low-battery message, while 31 or an unknown value gives
            // the not-idle message.
            val battery = viewModel?.deviceRef?.get()?.deviceStore?.battery?.value
            if (battery != null && battery <= 30)
                AppUtils.showAlertDialog(requireContext(),
                        R.string.activity_device_voice_warning_battery_low)
            else AppUtils.showAlertDialog(requireContext(),
                    R.string.activity_device_voice_warning_device_not_idle)
            return
        }
        // Only confirming previews the voice and asks the activity to reset. Cancel does nothing.
        AppUtils.showOkCancelDialog(requireContext(),
                R.string.activity_device_voice_warning_battery, { _: DialogInterface, _: Int ->
            viewModel?.previewVoice(voiceId)
            listener.get()?.reset()
        }, { _: DialogInterface, _: Int -> })
    }

    override fun onVolumeChanged(volume: Int) {
        // This change does not come from the user. If it arrives during a drag, onProgressChanged
        // disarms the change and the drag is not sent.
        this.seekBar?.progress = volume
    }

    //region Volume control.

    override fun onProgressChanged(seekBar: SeekBar?, p1: Int, fromUser: Boolean) {
        // Restoring the stored volume, or any other change not made by the user, cancels the armed
        // change, so onStopTrackingTouch then sends nothing.
        if (!fromUser) pendingVolumeChange = false
    }

    //endregion
}
