/*
 * Holds the device binding and voice data that the voice screens share. bindDevice looks up a
 * DeviceController by id and passes itself to the controller, after which device events arrive in
 * onDataReceived and onDeviceResult and are forwarded to the weakly held VoiceChangeListener. It
 * answers gating checks (firmware against configured bounds, connection, battery and state), turns
 * a volume request plus the device's reply into a Single, and loads the voice list into a
 * BehaviorSubject. Most methods return early or false until bindDevice has found a live
 * controller.
 */
package app.voice

import activity.BaseViewModel
import app.alexa.ConfigRegistry
import app.alexa.getErrorHandler
import app.device.ConfigResult
import app.device.DeviceController
import app.device.DeviceEventListener
import app.device.DeviceSessionManager
import app.device.getConnectionType
import app.model.DeviceData as DeviceEvent
import app.model.DeviceState
import app.model.EventType
import protocol.VoiceVolume as VolumeEvent
import app.version.VersionComparator
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.VoiceMoshi
import com.dorrinia.android.common_models.utils.ComparisonResult
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class VoiceChangeViewModel : BaseViewModel(), DeviceEventListener {
    
    /**
     * Weak because this view model is scoped to the activity and outlives any one fragment view.
     */
    private var voiceView: WeakReference<VoiceChangeListener?>? = null
    private var deviceWr: WeakReference<DeviceController>? = null
    
    private var voiceDevice: DeviceMoshi? = null
    
    /**
     * Last requested volume, compared with the volume the device reports back.
     */
    private var pendingVolume: Int? = null
    
    /**
     * Subject of the request in flight; set to null once a reply arrives.
     */
    private var volumeResult: PublishSubject<Boolean>? = null
    
    private var volumeTimeout: Disposable? = null
    private val subscriptions = CompositeDisposable()
    
    /**
     * Replays the latest list to new subscribers; it stays empty until fetchVoices succeeds.
     */
    private val voices: BehaviorSubject<List<VoiceMoshi>> = BehaviorSubject.create()
    
    fun getVoices(): BehaviorSubject<List<VoiceMoshi>> = voices

    fun bindDevice(deviceId: String) {
        deviceWr = DeviceSessionManager.instance.findDeviceRefById(deviceId)
        deviceWr?.get()?.setView(WeakReference(this))
    }
    
    fun setVoiceDevice(device: DeviceMoshi?) {
        voiceDevice = device
    }
    
    fun getVoiceDevice(): DeviceMoshi? = voiceDevice
    
    val deviceRef: WeakReference<DeviceController>? get() = deviceWr
    
    fun setView(view: WeakReference<VoiceChangeListener?>?) {
        voiceView = view
    }
    
    fun getCurrentVoiceId(): String? {
        return deviceWr?.get()?.getDeviceStore()?.currentVoiceId
    }
    
    /**
     * The store's firmware version is preferred and the device's software version is the fallback;
     * with neither, the result is false. Any comparison other than ASCENDING, including equal,
     * yields true.
     */
    fun isBelowMinVersion(): Boolean {
        val ref = deviceWr?.get()
        val version = ref?.getDeviceStore()?.currentFirmwareVersion
            ?: ref?.getDevice()?.softwareVersion
            ?: return false
        val minVersion = ConfigRegistry.instance.getMinVersion() ?: ""
        return VersionComparator.compare(version, minVersion) != ComparisonResult.ASCENDING
    }
    
    fun isBelowMaxVersion(): Boolean {
        val ref = deviceWr?.get()
        val version = ref?.getDeviceStore()?.currentFirmwareVersion
            ?: ref?.getDevice()?.softwareVersion
            ?: return false
        val maxVersion = ConfigRegistry.instance.getMaxVersion() ?: ""
        return VersionComparator.compare(version, maxVersion) != ComparisonResult.ASCENDING
    }
    
    /**
     * An unknown state counts as not connected; any state outside the four listed counts as
     * connected.
     */
    fun isConnected(): Boolean {
        val state = deviceWr?.get()?.getStateSubject()?.value ?: return false
        val offFlags = setOf(
            DeviceState.OFFLINE,
            DeviceState.CONNECTING,
            DeviceState.FIRMWARE_UPDATING,
            DeviceState.SPEECH_UPDATING            
        )
        return state !in offFlags
    }
    
    /**
     * Both conditions must hold: for example, battery 29 gives false in any state, and battery 30
     * while CHARGING gives true. A missing battery or state reading gives false.
     */
    fun canChangeVoice(): Boolean {
        val ref = deviceWr?.get() ?: return false
        val battery = ref.getDeviceStore()?.battery?.value ?: return false
        val state = ref.getStateSubject()?.value ?: return false
        
        if (battery < 30) return false
        
        val allowedStates = setOf(
            DeviceState.IDLE,
            DeviceState.CHARGING,
            DeviceState.BATTERY_FULL,
            DeviceState.SWEEPING_PAUSED,
            DeviceState.SWEEP_SPOT_PAUSED,
            DeviceState.REGION_SWEEP_PAUSED,
            DeviceState.SMART_SWEEP_PAUSE,
            DeviceState.BACK_HOME_PAUSED
        )
        
        return state in allowedStates
    }
    
    fun setVoiceVolume(volume: Int): Single<Boolean> {
        val ref = deviceWr?.get() ?: return Single.error(NullPointerException())
        
        // An earlier request still open is completed without a value, so its Single yields false.
        volumeResult?.let {
            if (!it.hasComplete()) {
                it.onComplete()
            }
        }
        
        val subject = PublishSubject.create<Boolean>()
        volumeResult = subject
        
        ref.setVoiceVolume(volume)
        
        pendingVolume = volume
        
        // Without a volume reply within 15 seconds the request ends with the default result
        val timeoutObs = Observable.timer(15, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
        
        volumeTimeout = timeoutObs.subscribeBy(
            onError = {
                if (!subject.hasComplete()) {
                    subject.onComplete()
                }
            },
            onNext = {
                if (!subject.hasComplete()) {
                    subject.onComplete()
                }
            })
        // Registered so that onCleared cancels a pending timer; a device reply disposes it sooner.
        subscriptions.add(volumeTimeout!!)
        
        // A PublishSubject does not replay, so a caller subscribing after the reply sees only
        // completion and gets false.
        return subject.single(false)
    }
    
    fun stopPreview() {
        deviceWr?.get()?.stopVoicePreview() ?: return
    }
    
    fun previewVoice(voiceId: String) {
        deviceWr?.get()?.changeVoice(voiceId) ?: return
    }
    
    /**
     * Cancels pending volume timers and any voice fetch still running.
     */
    override fun onCleared() {
        subscriptions.clear()
    }
    
    override fun onDataReceived(data: DeviceEvent) {
        when (data.type) {
            EventType.VOICE_VOLUME -> {
                if (data is VolumeEvent) {
                    // True only when the reported volume equals the requested one: a request of 60
                    // answered with 55 gives false. Without a pending request, volumeResult is
                    // null and only the view is told.
                    volumeResult?.onNext(data.volume == pendingVolume)
                    volumeResult?.onComplete()
                    volumeResult = null
                    // Stops the timeout so it cannot complete a later request's subject.
                    volumeTimeout?.dispose()
                    volumeTimeout = null
                    
                    voiceView?.get()?.onVolumeChanged(data.volume)
                }
            }
            else -> {}
        }
    }
    
    override fun onStateChanged(connected: Boolean) {
    }
    
    /**
     * The device name is not used; only the result is forwarded.
     */
    override fun onDeviceResult(result: ConfigResult, deviceName: String) {
        voiceView?.get()?.onResult(result)
    }

    /**
     * Returns silently, leaving the list unchanged, when the manufacturer id, model id or
     * connection type is missing. Errors go to the shared error handler, and the content of a
     * successful reply replaces the list.
     */
    fun fetchVoices() {
        val ref = deviceWr?.get() ?: return
        val manufacturerId = ref.getDevice()?.manufacturerId ?: return
        val modelId = ref.getDevice()?.modelId ?: return
        val cloud = ref.getConnectionType() ?: return

        val obs = cloud.getVoiceMessages(manufacturerId, modelId)
        val disposable = obs.subscribeBy(getErrorHandler()) {
            getVoices().onNext(it.content)
        }
        subscriptions.add(disposable)
    }
}
