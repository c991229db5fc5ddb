/*
 * Drives a do-not-disturb screen: private fields hold the last device-confirmed flag and times,
 * three BehaviorSubjects carry the edited values, and saves go to the DeviceController in UTC.
 * attach must run first, since it registers this object as the event listener and seeds fields and
 * subjects from the device store. save queries the device after 5 s and, without a reply by 15 s,
 * emits false and rolls the subjects back; each SILENCE_MODE reply emits true.
 */
package fenveto

import activity.ActivityStack
import activity.BaseViewModel
import app.device.ConfigResult
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.TaskResult
import app.feedback.DateUtils
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import app.model.DeviceData as DeviceEvent
import app.model.EventType
import protocol.SilenceMode as SilenceModeEvent
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DoNotDisturbPresenter : BaseViewModel(), DeviceEventListener {
    private var device: DeviceMoshi? = null
    var containerRef: WeakReference<DeviceController>? = null
        private set

    private var silenceEnabled = false
    private var timerDisposable: io.reactivex.disposables.Disposable? = null
    private var lastResult: Boolean? = null

    val enabledSubject: io.reactivex.subjects.BehaviorSubject<Boolean> = io.reactivex.subjects.BehaviorSubject.createDefault(false)
    val startTimeSubject: io.reactivex.subjects.BehaviorSubject<String> = io.reactivex.subjects.BehaviorSubject.createDefault("22:00")
    val endTimeSubject: io.reactivex.subjects.BehaviorSubject<String> = io.reactivex.subjects.BehaviorSubject.createDefault("07:00")
    private var startTime = "22:00"
    private var endTime = "07:00"
    private val resultSubject: io.reactivex.subjects.PublishSubject<Boolean> = io.reactivex.subjects.PublishSubject.create()
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    /**
     * save sets busy; confirming turns true once the 5 s query goes out, and a reply is applied
     * only when not busy or already confirming.
     */
    private var busy = false
    private var confirming = false

    fun attach(container: WeakReference<DeviceController>) {
        containerRef = container
        // Each !! throws unless the controller is still alive and the store already holds
        // do-not-disturb data.
        device = container.get()!!.getDevice()
        containerRef?.get()?.setView(WeakReference<DeviceEventListener>(this))
        silenceEnabled = container.get()!!.getDeviceStore().dndData.value!!.enabled
        startTime = container.get()!!.getDeviceStore().dndData.value!!.startTime
        endTime = container.get()!!.getDeviceStore().dndData.value!!.endTime
        enabledSubject.onNext(silenceEnabled)
        startTimeSubject.onNext(startTime)
        endTimeSubject.onNext(endTime)
    }

    fun restoreSaved() {
        startTimeSubject.onNext(startTime)
        endTimeSubject.onNext(endTime)
        enabledSubject.onNext(silenceEnabled)
    }

    /**
     * Zero-pads both parts, e.g. formatTime(9, 5) gives "09:05".
     */
    fun formatTime(hour: Int, minute: Int): String {
        return "${String.format("%02d", hour)}:${String.format("%02d", minute)}"
    }

    /**
     * Maps a timer error to a single -1 item, so onNext still runs.
     */
    private fun fallbackStart(error: Throwable): io.reactivex.ObservableSource<Long> {
        return io.reactivex.Observable.just(-1L)
    }

    private fun fallbackEnd(error: Throwable): io.reactivex.ObservableSource<Long> {
        return io.reactivex.Observable.just(-1L)
    }

    /**
     * Only the times are compared, so toggling the enabled flag alone returns false.
     */
    fun hasChanges(): Boolean {
        return startTimeSubject.value!! != startTime || endTimeSubject.value!! != endTime
    }

    fun isDeviceFlagSet(): Boolean {
        return device?.isTrial == true
    }

    /**
     * Returns the shared PublishSubject, so callers must subscribe at once; it also carries
     * results of later saves and replies.
     */
    fun save(): io.reactivex.subjects.PublishSubject<Boolean> {
        val utcStartTime = DateUtils.localTimeToUtc(startTimeSubject.value!!)
        val utcEndTime = DateUtils.localTimeToUtc(endTimeSubject.value!!)
        containerRef?.get()?.setDoNotDisturb(enabledSubject.value!!, utcStartTime, utcEndTime)
        confirming = false
        busy = true
        // Cancelling the earlier timeout keeps an older save from reporting failure, and
        // lastResult false marks that no reply has come yet.
        timerDisposable?.dispose()
        lastResult = false

        // ask the device for its state after 5 s
        val start = io.reactivex.Observable.timer(5, TimeUnit.SECONDS)
            .onErrorResumeNext { error: Throwable -> fallbackStart(error) }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        disposables.add(
            start.subscribeBy(onNext = {
                containerRef?.get()?.queryDoNotDisturb()
                confirming = true
            })
        )

        // no reply within 15 s: report failure and restore the saved values
        val end = io.reactivex.Observable.timer(15, TimeUnit.SECONDS)
            .onErrorResumeNext { error: Throwable -> fallbackEnd(error) }
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        // Fires at 15 s unless onDataReceived disposes it first, and clears busy so later replies
        // are applied.
        timerDisposable = end.subscribeBy(onNext = {
            confirming = false
            busy = false
            if (lastResult == false) {
                resultSubject.onNext(false)

                startTimeSubject.onNext(startTime)
                endTimeSubject.onNext(endTime)
                enabledSubject.onNext(silenceEnabled)

            }
        })
        disposables.add(timerDisposable!!)
        return resultSubject
    }

    override fun onDataReceived(data: DeviceEvent) {
        when (data.type) {
            EventType.SILENCE_MODE -> {
                data as SilenceModeEvent
                // Any reply cancels the pending timeout, so false is never emitted after one
                // arrives.
                timerDisposable?.dispose()
                lastResult = true

                // Convert UTC time from device to Local time for UI
                val localStartTime = DateUtils.utcTimeToLocal(data.startTime)
                val localEndTime = DateUtils.utcTimeToLocal(data.endTime)

                // In the first 5 s after a save a reply is not applied yet still emits true and
                // cancels the timeout; busy stays set, so only replies after the 5 s query
                // overwrite the shown values.
                if (busy && !confirming) {
                    // ignore
                } else {
                    startTimeSubject.onNext(localStartTime)
                    endTimeSubject.onNext(localEndTime)
                    enabledSubject.onNext(data.enabled)

                    // Adopting the reply as the saved state makes hasChanges and restoreSaved
                    // compare against what the device reported.
                    startTime = localStartTime
                    endTime = localEndTime
                    silenceEnabled = data.enabled
                }
                // Emitted for every SILENCE_MODE event, including replies to refreshContainer.
                resultSubject.onNext(true)

            }
            else -> {}
        }
    }

    override fun onStateChanged(state: Boolean) {
    }

    override fun onConnectResult(
        result: app.device.TaskResult,
        deviceName: String
    ) {
        ActivityStack.instance.showFirmwareUpdateWarning(result, deviceName)
    }

    override fun onDeviceResult(result: ConfigResult, deviceName: String) {
        ActivityStack.instance.showVoiceChangeWarning(result, deviceName)
    }

    /**
     * clear disposes both timers yet leaves the composite usable for later saves.
     */
    override fun release() {
        disposables.clear()
    }

    fun refreshContainer() {
        containerRef?.get()?.queryDoNotDisturb()
    }
}
