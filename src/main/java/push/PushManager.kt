/*
 * Registers the device with the cloud push SDK, reports its device id to one or two cloud
 * accounts, and switches the push channel on or off. PushHelper works on any PushManager. init
 * creates the token subject. registerPush feeds the device id into token on success.
 * uploadNotificationInfo subscribes to token, so each id pushed into it is sent to
 * CloudClient.getInstance() and, when UserManager.primaryUser has an id, also to
 * CloudClient.getEuInstance(). unregisterPush reports the id through pushAppInfo and then turns
 * the channel off.
 */
package push

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import app.alexa.AppConfigUtil
import app.alexa.getErrorHandler
import app.cloud.CloudClient
import app.config.AppConfig
import app.config.LanguageManager
import app.logging.Logger
import app.state.UserManager
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.dorrinia.android.common_models.moshi.NotificationAppInfoMoshi
import com.dorrinia.android.robohome.BaseApplication
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Observable
import io.reactivex.ObservableSource
import okhttp3.ResponseBody

interface PushManager {
    /**
     * Stays null until PushHelper.init replaces it; while null, uploadNotificationInfo skips the
     * upload and a successful registerPush emits nothing. As a BehaviorSubject it replays the last
     * device id to each new subscriber.
     */
    var token: BehaviorSubject<String>?

    fun turnOnChannel()

    fun turnOffChannel()

    object PushHelper {
        @TargetApi(Build.VERSION_CODES.O)
        fun createNotificationChannel(manager: PushManager, context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val defaultChannel = NotificationChannel("1", "vacuum_notification", NotificationManager.IMPORTANCE_DEFAULT)
            defaultChannel.enableLights(true)
            defaultChannel.lightColor = Color.RED
            defaultChannel.enableVibration(true)
            // Under Android's rule the first value is the wait before vibrating and the rest
            // alternate on and off times in milliseconds: wait 100, vibrate 200, pause 300, and so
            // on.
            defaultChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(defaultChannel)
        }

        private fun updateEnvTags(manager: PushManager) {

            val dev = arrayOf("staging_env")
            val prod = arrayOf("prod_env")

            val pushService = PushServiceFactory.getCloudPushService()

            // When AppConfig.instance.isFlagged is true, "staging_env" is bound and "prod_env"
            // unbound; otherwise the reverse. The two requests below are issued back to back
            // without waiting on each other, and each result is only logged.
            val oldTags = if (AppConfig.instance.isFlagged) prod else dev
            val newTags = if (AppConfig.instance.isFlagged) dev else prod

            // target 1: tags are bound to this device
            pushService.bindTag(1, newTags, null, object : CommonCallback {
                override fun onFailed(code: String?, message: String?) {
                    Logger.log("bind target failed")
                }

                override fun onSuccess(value: String?) {
                    Logger.log("bind target done")
                }
            })

            pushService.unbindTag(1, oldTags, null, object : CommonCallback {
                override fun onFailed(code: String?, message: String?) {
                    Logger.log("unbind target failed")
                }

                override fun onSuccess(value: String?) {
                    Logger.log("unbind target done")
                }
            })
        }

        // The factory must be initialized before any getCloudPushService call. Each call replaces
        // manager.token with the result of BehaviorSubject.create().
        fun init(manager: PushManager, application: BaseApplication) {
            PushServiceFactory.init(application)
            PushServiceFactory.getCloudPushService().setLogLevel(2)
            manager.token = BehaviorSubject.create()
        }

        @SuppressLint("CheckResult")
        fun uploadNotificationInfo(manager: PushManager) {
            // Without a secondaryUser id nothing happens, not even the channel toggle below.
            val userId = UserManager.secondaryUser.userId ?: return

            // Each call adds a new subscription to token, so a device id emitted later is uploaded
            // once per earlier call; because token replays its last value, a call made after
            // registration uploads the current id at once.
            manager.token?.map {
                createAppInfo(userId, it)
            }?.flatMap {
                updateUserInfo(userId, it)
            }?.let {
                it.subscribeBy(onError = LogRegisterFailure, onNext = LogRegisterDone)
            }

            // Runs without waiting for the upload, so the channel follows
            // AppConfigUtil.instance.pushEnabled even when the upload fails.
            if (AppConfigUtil.instance.pushEnabled) {
                manager.turnOnChannel()
            } else {
                manager.turnOffChannel()
            }
        }

        // The primary CloudClient is called first and only its result continues into
        // updateSecondaryAccount, so a failure here skips the second account and ends in
        // LogRegisterFailure.
        private fun updateUserInfo(userId: String, moshi: NotificationAppInfoMoshi): ObservableSource<ResponseBody> =
            CloudClient.getInstance()
                .updateAppInfo(userId, moshi)
                .toObservable()
                .flatMap {
                    updateSecondaryAccount(moshi, it)
                }

        // Without a primaryUser id the first response passes straight through; otherwise the same
        // info goes to getEuInstance, and any error there is replaced by the first response
        // through fallbackResponse, so the chain still reaches LogRegisterDone.
        private fun updateSecondaryAccount(moshi: NotificationAppInfoMoshi, response: ResponseBody): ObservableSource<ResponseBody> {
            val eu = UserManager.primaryUser.userId
            return if (eu == null) {
                Observable.just(response)
            } else {
                CloudClient.getEuInstance()
                    .updateAppInfo(eu, moshi)
                    .onErrorReturn {
                        fallbackResponse(response, it)
                    }.toObservable()
            }
        }

        private fun fallbackResponse(response: ResponseBody, throwable: Throwable): ResponseBody {
            return response
        }

        // Combines the user id, the device id from token, the fixed app id and the current
        // language as a BCP 47 tag such as "en-US".
        private fun createAppInfo(userId: String, it: String) =
            NotificationAppInfoMoshi(userId, it, "YOUR_APP_ID", LanguageManager.getInstance(BaseApplication.instance).language.locale.toLanguageTag())

        fun registerPush(manager: PushManager, context: Context) {
            val pushService = PushServiceFactory.getCloudPushService()
            // A failed registration is only logged and leaves token without a value, so pending
            // uploads keep waiting.
            pushService.register(context, object : CommonCallback {
                override fun onSuccess(value: String?) {
                    Logger.log("alicloud push register done. ${pushService.deviceId}")
                    // Emitting here triggers every subscription made by uploadNotificationInfo.
                    manager.token?.onNext(pushService.deviceId)
                    refreshEnvTags(manager)
                    pushService.turnOnPushChannel(ChannelOnCallback())
                }

                override fun onFailed(code: String?, message: String?) {
                    Logger.log("alicloud push register failed.")
                }
            })
        }

        @SuppressLint("CheckResult")
        fun unregisterPush(manager: PushManager) {
            // Returns early without a secondaryUser id and leaves the channel as it is.
            val userId = UserManager.secondaryUser.userId ?: return
            val device = PushServiceFactory.getCloudPushService().deviceId
            with(CloudClient) {
                // Uses pushAppInfo rather than updateAppInfo; the first handler takes errors and
                // the second takes the response body.
                getInstance().pushAppInfo(
                    userId,
                    NotificationAppInfoMoshi(
                        userId,
                        device,
                        "YOUR_APP_ID",
                        LanguageManager.getInstance(BaseApplication.instance).language.locale.toLanguageTag()
                    )
                ).subscribeBy(LogUnregisterFailure, LogUnregisterDone)
                val eu = UserManager.primaryUser.userId
                // The primaryUser account is contacted only when it has an id; its errors go to
                // getErrorHandler() and IgnoreResult drops its response.
                eu?.let {
                    getEuInstance().pushAppInfo(
                        it,
                        NotificationAppInfoMoshi(
                            it,
                            device,
                            "YOUR_APP_ID",
                            LanguageManager.getInstance(BaseApplication.instance).language.locale.toLanguageTag()
                        )
                    ).subscribeBy(getErrorHandler(), IgnoreResult)
                }
            }
            // Runs as soon as the requests are started, not after they finish.
            manager.turnOffChannel()
        }

        private object IgnoreResult : (ResponseBody) -> Unit {
            override fun invoke(p1: ResponseBody) {

            }
        }

        private object LogRegisterFailure : (Throwable) -> Unit {
            override fun invoke(p1: Throwable) {
                Logger.log("register cloud notification service failed.")
            }
        }

        private object LogRegisterDone : (ResponseBody) -> Unit {
            override fun invoke(p1: ResponseBody) {
                Logger.log("register cloud notification service done.")
            }
        }

        private object LogUnregisterFailure : (Throwable) -> Unit {
            override fun invoke(p1: Throwable) {
                Logger.log("unregister cloud notification service failed.")
            }
        }

        private object LogUnregisterDone : (ResponseBody) -> Unit {
            override fun invoke(p1: ResponseBody) {
                Logger.log("unregister cloud notification service done.")
            }
        }

        fun turnOffPushChannel(manager: PushManager) {
            // The try catches only exceptions thrown while making the call; a later failure
            // arrives in onFailed. turnOnPushChannel has no such guard.
            try {
                PushServiceFactory.getCloudPushService().turnOffPushChannel(object : CommonCallback {
                    override fun onSuccess(value: String?) {
                        Logger.log("succeeded to turn off push channel")
                    }

                    override fun onFailed(code: String?, message: String?) {
                        Logger.log("failed to turn off push channel")
                    }
                })
            } catch (throwable: Exception) {
                // ignored
            }
        }

        fun turnOnPushChannel(manager: PushManager) {
            PushServiceFactory.getCloudPushService().turnOnPushChannel(object : CommonCallback {
                override fun onSuccess(value: String?) {
                    Logger.log("succeeded to turn on push channel")
                }

                override fun onFailed(code: String?, message: String?) {
                    Logger.log("failed to turn on push channel")
                }
            })
        }

        // registerPush uses this to turn the channel on right after registration, with its own log
        // text.
        private class ChannelOnCallback : CommonCallback {
            override fun onSuccess(p0: String?) {
                Logger.log("succeed to turn on channel")
            }

            override fun onFailed(p0: String?, p1: String?) {
                Logger.log("failed to turn on channel")
            }
        }

        // Public entry to the private tag switch; registerPush calls it after each successful
        // registration.
        fun refreshEnvTags(manager: PushManager) {
            updateEnvTags(manager)
        }
    }
}
