/*
 * Forwards FCM data messages to ThirdPushManager as raw payload text and passes each refreshed FCM
 * token on to PushServiceManager.
 */
package com.dorrinia.android.robohome.push_service

import com.alibaba.sdk.android.push.register.ThirdPushManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages with an empty data map are not forwarded.
        if(remoteMessage.data.isEmpty()) return
        ThirdPushManager.onPushMsg(
            this,
            ThirdPushManager.ThirdPushReportKeyword.FCM.thirdMsgKeyword,
            String(remoteMessage.rawData)
        )
    }

    /**
     * FCM 的token刷新时调用该方法
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushServiceManager.updateToken(token)
    }

}
