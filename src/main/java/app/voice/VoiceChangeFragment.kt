/*
 * Shows a progress bar while the device changes its voice, then shows an alert with the outcome.
 * In onAttach it takes the activity-scoped VoiceChangeViewModel and registers itself as that view
 * model's view, so results reach onResult here. The host activity must implement
 * VoiceChangeConfirmListener, which is told when the dialog is confirmed. onResume subscribes to
 * the device store's progress stream, and onPause and onDestroyView clear that subscription.
 */
package app.voice

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.VoiceUpdatingBinding
import app.device.ConfigResult
import app.feedback.AppUtils
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference

class VoiceChangeFragment : Fragment(), VoiceChangeListener {

    private var progressBar: ProgressBar? = null
    
    private var voiceViewModel: VoiceChangeViewModel? = null
    /**
     * Held weakly so the fragment does not keep the activity reachable.
     */
    private var listenerRef: WeakReference<VoiceChangeConfirmListener?>? = null
    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let { activity ->
            voiceViewModel = ViewModelProvider(activity)[VoiceChangeViewModel::class.java]
            voiceViewModel?.setView(WeakReference(this))
        }

        try {
            // A host that does not implement the interface fails the cast, and the exception is
            // rethrown with a message naming the activity.
            listenerRef = WeakReference(requireActivity() as VoiceChangeConfirmListener)
        } catch (e: ClassCastException) {
            throw ClassCastException("${requireActivity()} must implement IVoiceChangingFragmentInteraction")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = VoiceUpdatingBinding.inflate(inflater, container, false)
        progressBar = binding.voiceProgress
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // clear() rather than dispose() keeps the container usable, because onResume adds a fresh
        // subscription each time.
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        // After this, later progress or result callbacks reach a null bar through ?. and do
        // nothing.
        progressBar = null
    }

    override fun onResume() {
        super.onResume()
        // Progress is treated as a fraction and scaled to percent, e.g. 0.42 becomes 42. Errors
        // are swallowed, so the bar keeps its last value. Updates are moved to the main thread
        // before touching the view.
        voiceViewModel?.let { vm ->
            vm.deviceRef?.get()?.getDeviceStore()?.deviceVoiceChangingProcess?.let { progressObs ->
                val disposable = progressObs.observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {}, onNext = { progress ->
                    progressBar?.progress = (progress * 100).toInt()
                })
                disposables.add(disposable)
            }
        }
    }

    /**
     * May be called off the main thread, so UI work is posted. It is skipped entirely once the
     * fragment has no activity.
     */
    override fun onResult(result: ConfigResult) {
        val hostActivity = activity ?: return
        hostActivity.runOnUiThread {
            completeProgress()
        }
        // Used as a value, this when must cover every ConfigResult case.
        val messageRes = when (result) {
            ConfigResult.FINISHED -> R.string.activity_device_voice_warning_change_finished
            ConfigResult.FAILED -> R.string.activity_device_voice_warning_change_failed
            ConfigResult.TIMEOUT -> R.string.activity_device_voice_warning_change_timeout
        }
        hostActivity.runOnUiThread {
            // The fragment can be removed between posting and running, so no dialog is shown then.
            if (!isAdded) return@runOnUiThread
            AppUtils.showAlertDialog(hostActivity, messageRes, DialogInterface.OnClickListener { dialog, which ->
                onDialogConfirmed(dialog, which)
            })
        }
    }

    private fun completeProgress() {
        progressBar?.progress = 100
    }


    /**
     * Both parameters are ignored. Nothing happens if the activity has already been collected.
     */
    private fun onDialogConfirmed(dialogInterface: DialogInterface, id: Int) {
        listenerRef?.get()?.onConfirmed()
    }
}
