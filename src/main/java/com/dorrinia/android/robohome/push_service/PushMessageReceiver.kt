/*
 * Handles callbacks from the Alibaba Cloud push SDK, and only onNotification does any work. A
 * payload that carries alert_key, device_id and created_time becomes a MessageEvent in
 * MessageRepository. An event already stored is not added again. If the app is in the foreground,
 * the event is posted to the matching device and the system notification is cancelled. In the
 * background, a system notification is shown unless the key is ALIGN_REFRESH. A payload missing
 * any of those keys falls back to a plain system notification.
 */
package com.dorrinia.android.robohome.push_service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import activity.ActivityStack
import app.broadcast.MessageRepository
import app.device.DeviceSessionManager
import protocol.DeviceEvents as DeviceEventMessage
import protocol.MessageEvent
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.dorrinia.android.common_models.enums.NotificationSystemEventKey
import com.dorrinia.android.common_models.enums.NotificationSystemEventType
import com.tesla.android.vacuum.goog.R
import kotlin.random.Random

class PushMessageReceiver: MessageReceiver() {

    /**
     * Pass-through messages are received and ignored.
     */
    override fun onMessage(context: Context?, message: CPushMessage?) {}

    /**
     * Returns without doing anything if title, content or context is null, or if no
     * NotificationManager is available.
     */
    private fun showNotification(title: String?, content: String?, params: Map<String, String>?, context: Context?) {
        if (title == null || content == null || context == null)
            return
        val notifyManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (params != null) {
            // First cancels any notification already posted under the id in
            // _ALIYUN_NOTIFICATION_ID_. A value that is not numeric makes toInt throw here.
            val notificationId = params["_ALIYUN_NOTIFICATION_ID_"]?.toInt()
            if (notificationId != null) {
                notifyManager.cancel(notificationId)
            }
        }
        // From API 26 a notification needs a channel, so the builder is bound to channel id "1".
        // The older constructor takes no channel.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(
                context,
                "1"
            ) //与channelId对应
        } else {
            Notification.Builder(context)
        }

        val notification = builder
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .build()
        // A random id means each call adds a separate notification instead of replacing an earlier
        // one.
        notifyManager.notify(Random.nextInt(), notification)
    }

    override fun onNotification(context: Context?, title: String?, content: String?, params: Map<String, String>?) {
        // The three checks below also pass a null title or content on, and showNotification then
        // drops it.
        if (params == null){
            showNotification(title, content, params, context)
            return
        }
        val alertKey = params["alert_key"]
        val deviceId = params["device_id"]
        val createTime = params["created_time"]

        if (deviceId == null) {
            showNotification(title, content, params, context)
            return
        }

        if (alertKey == null) {
            showNotification(title, content, params, context)
            return
        }

        if (createTime == null) {
            showNotification(title, content, params, context)
            return
        }

        // This can return null. The event is then still stored, but no device receives it.
        val device = DeviceSessionManager.getInstance().findDeviceRefById(deviceId)
        // An alert_key that NotificationSystemEventKey.parse does not recognise makes the method
        // return here. Nothing is stored and nothing is shown.
        val key = NotificationSystemEventKey.parse(alertKey) ?: return
        // Only SCHEDULED_TASK_TRIGGERED is typed EVENT; every other key is ALERT.
        val type = if (key == NotificationSystemEventKey.SCHEDULED_TASK_TRIGGERED) NotificationSystemEventType.EVENT else NotificationSystemEventType.ALERT
        val alertId = params["_ALIYUN_NOTIFICATION_ID_"]?.toInt()
        val event = MessageEvent(
            key,
            type,
            createTime,
            title,
            content,
            deviceId,
            null,
            alertId?.toLong()
        )
        // Whether a repeat counts as a duplicate is decided by containsEvent. A duplicate only has
        // its notification cancelled, in the final else branch.
        if (!MessageRepository.getInstance().containsEvent(event)) {
            MessageRepository.getInstance().addEvent(event)
            if (ActivityStack.instance.isInForeground()) {
                val wrappedEvent = listOf(event)
                // If either the lookup or get() yields null, the post is skipped.
                device?.get()?.post(DeviceEventMessage(wrappedEvent))
                if (alertId != null) {
                    // Returning here is harmless because cancelling is the last step of the
                    // method.
                    val notificationMgr = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
                    notificationMgr.cancel(alertId)
                }
            } else {
                // In the background, ALIGN_REFRESH notifications are cancelled rather than shown.
                // Every other key gets a new system notification.
                if (key == NotificationSystemEventKey.ALIGN_REFRESH) {
                    if (alertId != null) {
                        val notificationMgr = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
                        notificationMgr.cancel(alertId)
                    }
                } else {
                    showNotification(title, content, params, context)
                }
            }
        } else {
            if (alertId != null) {
                val notificationMgr = context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
                notificationMgr.cancel(alertId)
            }
        }
    }

    override fun onNotificationReceivedInApp(
        context: Context?,
        title: String?,
        content: String?,
        extras: Map<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?
    ) {}

    override fun onNotificationClickedWithNoAction(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?
    ) {}

    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?
    ) {}

    override fun onNotificationRemoved(
        context: Context?,
        messageId: String?
    ) {}

}
