package com.dorrinia.android.robohome.push_service

import app.logging.Logger
import com.alibaba.sdk.android.push.register.ThirdPushManager
import com.dorrinia.android.robohome.BaseApplication

/**
 * Hands the FCM token, which FcmMessagingService receives whenever Firebase renews it, to the push
 * service: its FCM channel delivers through the latest token.
 */
object PushServiceManager {
    fun updateToken(token: String) {
        Logger.log("fcm token updated")
        ThirdPushManager.reportToken(
            BaseApplication.getInstance(),
            ThirdPushManager.ThirdPushReportKeyword.FCM.thirdTokenKeyword,
            token
        )
    }
}
