package floordetection

import activity.BaseViewModel
import app.device.DeviceController
import app.device.DeviceEventListener
import app.model.DeviceData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import protocol.SmartPressurization
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Adaptive floor detection (the robot's smart pressurization on carpet). Each request to the robot
 * carries a new id; the SMART_PRESSURIZATION report answers with the id of the request it follows,
 * so a report with another id means someone else changed the setting.
 */
class FloorDetectionViewModel : BaseViewModel(), DeviceEventListener {

    interface Listener {
        /** No answer came in time. */
        fun dismissDialog()

        /** The robot answered. */
        fun dismissLoadingDialog()

        /** A trial device without the permission to operate. */
        fun onNoOperatePermission()

        /** The setting changed on the robot through another user. */
        fun onOtherUserChanged()
    }

    var device: WeakReference<DeviceController>? = null

    /** The switch's value: the stored one, then each value the robot reports. */
    val switchValue: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    private var listener: WeakReference<Listener>? = null
    private var requestId: String? = null
    private var timeout: Disposable? = null
    private val disposables = CompositeDisposable()

    fun addListener(listener: Listener) {
        this.listener = WeakReference(listener)
    }

    /** Shows the stored value, receives the robot's reports and asks the robot for its value. */
    fun load() {
        val controller = device?.get() ?: return
        switchValue.onNext(controller.deviceStore.smartPressurization.value ?: false)
        controller.setView(WeakReference(this))
        send(null)
    }

    fun setSwitchValue(enabled: Boolean) {
        val controller = device?.get()
        if (controller == null) {
            listener?.get()?.dismissLoadingDialog()
            return
        }
        if (controller.device.isTrial == true) {
            switchValue.onNext(controller.deviceStore.smartPressurization.value ?: false)
            listener?.get()?.onNoOperatePermission()
            return
        }
        send(enabled)
        // Without an answer within 15 s the switch goes back to the last value the robot reported.
        timeout?.dispose()
        timeout = Observable.timer(15, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = {
                requestId = null
                switchValue.onNext(device?.get()?.deviceStore?.smartPressurization?.value ?: false)
                listener?.get()?.dismissDialog()
            })
        disposables.add(timeout!!)
    }

    private fun send(value: Boolean?) {
        val id = UUID.randomUUID().toString()
        requestId = id
        device?.get()?.setSmartPressurization(SmartPressurization(id, value))
    }

    override fun onDataReceived(data: DeviceData) {
        if (data !is SmartPressurization) return
        val value = data.value() ?: return
        val answered = data.id() == requestId
        requestId = null
        timeout?.dispose()
        switchValue.onNext(value)
        listener?.get()?.dismissLoadingDialog()
        if (!answered) listener?.get()?.onOtherUserChanged()
    }

    override fun onStateChanged(connected: Boolean) {
    }

    override fun release() {
        disposables.clear()
    }
}
