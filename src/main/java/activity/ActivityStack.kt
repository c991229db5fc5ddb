/*
 * Tracks the app's live BaseActivity instances and how many of them are started, and ties device
 * connections and network monitoring to whether any screen is visible. BaseActivity reports
 * onCreate/onDestroy through pushActivity/removeActivity and onStart/onStop through
 * onActivityStarted/onActivityStopped, and these calls must come in matched pairs so the counter
 * returns to zero. When the first activity starts, device sessions reconnect and online status is
 * watched; when the last one stops, connections pause, monitoring stops and every subscription is
 * cleared. The weak reference to the latest started activity is where warnings and result dialogs
 * appear, and logout uses the list to close every screen before opening login.
 */
package activity

import android.content.Intent
import app.alexa.NetworkStatus
import app.alexa.errorHandler
import app.device.ConfigResult
import app.device.DeviceSessionManager
import app.device.MqttBrokerManager
import app.device.TaskResult
import app.feedback.AppUtils
import app.shortcut.ShortcutManager
import app.state.UserManager
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.login.LoginActivity
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.Observable

class ActivityStack private constructor() {

    companion object {
        /**
         * The holder object creates the single ActivityStack, and this lazy property reads it on
         * first access.
         */
        val instance by lazy { SingletonHolder.instance }
    }

    /**
     * Counts started activities minus stopped ones; zero means no screen is visible, which is what
     * isInForeground reports.
     */
    private var foregroundCount = 0
    /**
     * Weak, so a stopped or destroyed screen is not kept alive by this reference; read by the
     * warning and dialog methods, which do nothing while it is null.
     */
    var currentActivityRef: WeakReference<BaseActivity>? = null
        private set
    /**
     * Activities in creation order between onCreate and onDestroy; popActivity takes the last,
     * while findActivity and finishActivity use the first match.
     */
    private val activities = ArrayList<BaseActivity>()

    /**
     * Holds the online-status subscription and pending warning timers. clear() disposes them but
     * leaves the container usable, so the next foreground start can add new ones.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private object SingletonHolder {
        val instance = ActivityStack()
    }

    private fun scheduleNoInternetWarning() {
        // Waits 5 seconds on the computation scheduler, then checks state on the main thread.
        disposables.add(Observable.timer(5, TimeUnit.SECONDS, io.reactivex.schedulers.Schedulers.computation())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .takeWhile {
                val networkStatus = NetworkStatus.instance
                // takeWhile lets the single timer tick through only if the device is still offline
                // and the secondary user has a user id; otherwise the sequence completes with no
                // warning.
                !networkStatus.isOnline() && UserManager.secondaryUser.userId != null
            }.subscribeBy(onError = {}, onNext = {
                val activity = currentActivityRef?.get()
                activity?.apply {
                    AppUtils.showWarning(this, R.string.warning_no_internet_connection)
                }
            }))
    }

    fun onActivityStarted(activity: BaseActivity) {
        // Only the change from 0 to 1 started activities sets up connections; later starts just
        // raise the counter and move the current reference.
        if (foregroundCount == 0) {
            val instance = MqttBrokerManager
            // Undoes the true set on the auth flag when the app last went to the background.
            instance.setAuthInProgress(false)
            DeviceSessionManager.instance.reconnectAll()

            val networkStatus = NetworkStatus.instance
            networkStatus.startMonitoring(BaseApplication.instance)
            // Each offline emission schedules its own 5-second warning timer, so repeated drops
            // can queue several warnings.
            disposables.add(networkStatus.observeOnline()
                .subscribeBy(onError = errorHandler, onNext = { online ->
                    if (!online) {
                        scheduleNoInternetWarning()
                        // Pauses connections when the subject's current value is false or not yet
                        // set, because null is treated as offline.
                        DeviceSessionManager.instance.setConnectionsPaused(!(networkStatus.onlineSubject().value ?: false))
                        MqttBrokerManager.disconnectAll()
                    } else {
                        DeviceSessionManager.instance.reconnectAll()
                    }
                }))
        }

        ++foregroundCount
        // Points at the most recently started activity, which need not be the last entry in the
        // list.
        currentActivityRef = WeakReference(activity)
    }

    fun onActivityStopped(activity: BaseActivity) {
        --foregroundCount
        // A late stop of an older screen does not clear the reference to a newer screen that has
        // already started.
        if (activity == currentActivityRef?.get()) {
            currentActivityRef = null
        }
        // The last visible screen stopped: reverses the start-up steps and cancels the online
        // watch and any pending warning.
        if (foregroundCount == 0) {
            MqttBrokerManager.setAuthInProgress(true)

            DeviceSessionManager.instance.refreshDevices()
            DeviceSessionManager.instance.setConnectionsPaused(true)
            MqttBrokerManager.disconnectAll()

            NetworkStatus.instance.stopMonitoring(BaseApplication.instance)

            disposables.clear()
        }
    }

    fun <T : BaseActivity> finishActivity(clz: Class<T>) {
        (activities.firstOrNull { clz.isInstance(it) } as? T)?.apply {
            finish()
            activities.remove(this)
        }
    }

    fun <T : BaseActivity> finishOthers(self: T) {
        // Collects the others before removing them, so the list is not changed while it is being
        // iterated; self is neither finished nor removed.
        val removed = activities.filter { it != self }.onEach { it.finish() }
        activities.removeAll(removed)
    }

    fun <T : BaseActivity> findActivity(cls: KClass<T>): BaseActivity? {
        return activities.filter { cls.isInstance(it) }.run {
            if (isNotEmpty()) first() else null
        }
    }

    fun pushActivity(activity: BaseActivity) {
        activities.add(activity)
    }

    fun removeActivity(activity: BaseActivity) {
        activities.remove(activity)
    }

    fun logout() {
        // Pops the last created activity; with an empty list nothing runs at all, including the
        // user reset and disconnects.
        popActivity()?.apply {
            val shortcutManager = ShortcutManager
            shortcutManager.removeAllShortcuts()

            UserManager.Instances.apply {
                UserManager.secondaryUser.reset()
                UserManager.primaryUser.reset()
            }
            DeviceSessionManager.instance.disconnectAll()
            MqttBrokerManager.disconnectAll()

            // The popped activity is no longer in the list, so every remaining activity is
            // finished here.
            finishOthers(this)

            Intent(this, LoginActivity::class.java).apply {
                putExtra("com.dorrinia.android.robohome.intent.login_activity.show_relogin_prompt", true)
                startActivity(this)
            }
            // The popped activity starts LoginActivity first, then finishes itself.
            this.finish()
        }
    }

    fun popActivity(): BaseActivity? {
        if (activities.size > 0) {
            return activities.removeAt(activities.size - 1)
        }
        return null
    }

    fun showVoiceChangeWarning(
        result: ConfigResult,
        deviceName: String
    ) {
        val activity = currentActivityRef?.get()
        activity?.apply {
            // The when covers every ConfigResult value with no else branch, so a new value needs
            // its own message. For example, "Kitchen" with TIMEOUT gives "Kitchen: " followed by
            // the timeout text.
            val msg = when (result) {
                ConfigResult.FINISHED -> getString(R.string.activity_device_voice_warning_change_finished)
                ConfigResult.TIMEOUT -> getString(R.string.activity_device_voice_warning_change_timeout)
                ConfigResult.FAILED -> getString(R.string.activity_device_voice_warning_change_failed)
            }

            val info = "$deviceName: $msg"
            AppUtils.showMessageDialog(this, info)
        }
    }

    fun showFirmwareUpdateWarning(
        result: TaskResult,
        deviceName: String
    ) {
        val activity = currentActivityRef?.get()
        activity?.apply {
            val msg = when (result) {
                TaskResult.FINISHED -> getString(R.string.activity_firmware_update_warning_upgrade_success)
                TaskResult.TIMEOUT -> getString(R.string.activity_firmware_update_warning_upgrade_timeout)
                // ERROR and FAILED show the same failure message.
                TaskResult.ERROR, TaskResult.FAILED -> getString(R.string.activity_firmware_update_warning_upgrade_failed)
            }

            val info = "$deviceName: $msg"
            AppUtils.showMessageDialog(this, info)
        }
    }

    fun isInForeground(): Boolean {
        return foregroundCount > 0
    }
}
