/*
 * Turns message-center actions into RxJava Singles: share replies go straight to one cloud call,
 * while each message update or delete calls the cloud and then reloads the first page of its list
 * from the repository, so the subscriber receives the refreshed list. getNetworkService picks the
 * cloud instance anew for every call. The selected-id lists behave as ordered sets without
 * duplicates, and the select-all setters add or remove the ids of the repository's currently
 * cached list. The list, count and stream properties keep no copies and read
 * MessageRepository.instance on every access.
 */
package app.broadcast

import activity.BaseViewModel
import app.cloud.CloudClient
import app.config.LanguageManager as LocaleManager
import app.config.AppConfig
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.dorrinia.android.common_models.moshi.MessageReadMoshi
import com.dorrinia.android.robohome.BaseApplication
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.Single
import okhttp3.ResponseBody

/**
 * View-model over MessageRepository.instance. It holds filter fields and the ids picked for bulk
 * actions, and forwards queries and updates.
 *
 * The message center's activity and fragments share one instance.
 * The cached lists, selections and counts carry the names the screens
 * use: deviceMessages, selectedDeviceIds, selectAllDevices and deviceTotalCount belong to the
 * notification (broadcast) list; broadcastMessages, selectedBroadcastIds, selectAllBroadcasts and
 * broadcastTotalCount to the device-message list. Queries, updates and the Live streams are named
 * by what they load.
 */
class MessageViewModel : BaseViewModel() {



    var messageType: MessageType? = null
    var deviceTitle: String? = null
    var broadcastTitle: String? = null
    var deviceName: String? = null
    var userName: String? = null
    var deviceMessageType: MessageContentMoshi.DeviceMessageContentType? = null
    var keyword: String? = null
    var messageSummary: String? = null
    var startId : Long? = null
    var endId : Long? = null
    var broadcastMessageType: MessageContentMoshi.BroadcastMessageContentType? = null;

    /**
     * Public and mutable, so screens can edit it directly; setBroadcastSelected and
     * selectAllBroadcasts add an id only when it is absent.
     */
    val selectedBroadcastIds = ArrayList<Long>()
    private val selectedDeviceIds = ArrayList<Long>()

    /**
     * Returns the backing ArrayList typed as read-only, so later selection changes show through
     * the returned list.
     */
    fun getSelectedDeviceIds(): List<Long> = selectedDeviceIds

    /**
     * remove takes the Long as an element, not an index; Kotlin keeps index removal under
     * removeAt.
     */
    private fun unselectDevice(id: Long) {
        if(selectedDeviceIds.contains(id)) {
            selectedDeviceIds.remove(id)
        }
    }

    private fun unselectBroadcast(id: Long) {
        if(selectedBroadcastIds.contains(id)) {
            selectedBroadcastIds.remove(id)
        }
    }

    /**
     * Selecting an id that is already present changes nothing, so selecting 7 twice leaves [7];
     * deselecting an absent id is also a no-op.
     */
    fun setDeviceSelected(id: Long, isSelected: Boolean) {
        if(isSelected) {
            if(!selectedDeviceIds.contains(id)) {
                selectedDeviceIds.add(id)
            }
        } else {
            if(selectedDeviceIds.contains(id)) {
                selectedDeviceIds.remove(id)
            }
        }
    }

    /**
     * Only ids in the repository's current broadcast list are touched: with [3, 99] selected and a
     * cached list holding 3 and 4, setting true gives [3, 99, 4] and setting false then gives
     * [99].
     */
    var selectAllDevices = false
        set(isSelectAll) {
        field = isSelectAll
        if(isSelectAll) {
            for (message in MessageRepository.instance.getBroadcastMessageList()) {
                setDeviceSelected(message.msgId, isSelectAll)
            }
        } else {
            for (message in MessageRepository.instance.getBroadcastMessageList()) {
                unselectDevice(message.msgId)
            }
        }
    }

    fun setBroadcastSelected(id: Long, isSelected: Boolean) {
        if(isSelected) {
            if(!selectedBroadcastIds.contains(id)) {
                selectedBroadcastIds.add(id)
            }
        } else {
            if(selectedBroadcastIds.contains(id)) {
                selectedBroadcastIds.remove(id)
            }
        }
    }

    /**
     * Works like selectAllDevices but draws its ids from the repository's device message list.
     */
    var selectAllBroadcasts = false
        set(isSelectAll) {
        field = isSelectAll
        if(isSelectAll) {
            for (message in MessageRepository.instance.getDeviceMessageList()) {
                setBroadcastSelected(message.msgId, isSelectAll)
            }
        } else {
            for (message in MessageRepository.instance.getDeviceMessageList()) {
                unselectBroadcast(message.msgId)
            }
        }
    }

    fun clearDeviceSelection() {
        selectedDeviceIds.clear()
    }

    fun clearBroadcastSelection() {
        selectedBroadcastIds.clear()
    }

    public override fun onCleared() {
    }

    /**
     * Passes its arguments through unchanged; the reload chains below call the same repository
     * methods with startId 0 and pageSize 20.
     */
    fun getDeviceMessages(
        lang: String,
        startId: Long,
        pageSize: Long
    ): Single<List<MessageContentMoshi>> {
        return MessageRepository.instance.getDeviceMessages(lang, startId, pageSize)

    }

    fun getBroadcastMessages(
        startId: Long,
        pageSize: Long,
        appName: String
    ): Single<List<MessageContentMoshi>> {
        return MessageRepository.instance.getBroadcastMessages(startId, pageSize, appName)

    }

    /**
     * The default null status is passed to the repository as null.
     */
    fun getInvitations(status: InvitationStatus? = null): Single<List<InvitationMoshi>> {
        return MessageRepository.instance.getInvitations(status)
    }

    /**
     * Calls unbindDevice on the endpoint chosen by getNetworkService; unlike the message updates
     * below, nothing is reloaded afterward, so invitations are not refreshed here.
     */
    fun rejectDeviceShare(deviceId: String, userId: String) : Single<ResponseBody> {
        return getNetworkService().unbindDevice(deviceId, userId)
    }

    /**
     * Calls bindDeviceUser and, like rejectDeviceShare, returns the raw response body with no
     * reload.
     */
    fun acceptDeviceShare(deviceId: String, userId: String) : Single<ResponseBody> {

        return getNetworkService().bindDeviceUser(deviceId, userId)
    }

    /**
     * flatMap runs the reload only after the delete call succeeds; an error from the delete skips
     * the reload and reaches the subscriber. Nothing is sent until the returned Single is
     * subscribed.
     */
    fun deleteBroadcastMessage(msg: MessageDeleteMoshi): Single<List<MessageContentMoshi>> {

        // The lambda given to flatMap reloads the first broadcast page (start 0, size 20), using the
        // flag set's name as appName.
        return getNetworkService().deleteBroadcasts(msg)
            .flatMap {
                MessageRepository.instance.getBroadcastMessages(0L, 20L, AppConfig.FeatureFlags.instances().name)
            }.map {
                // The lambda given to map returns each value unchanged.
                it

            }
    }

    /**
     * Same chain as deleteBroadcastMessage, with updateMessageStatus(messageId, isRead) as the
     * first call.
     */
    fun updateBroadcastStatus(messageId: Long, isRead: Boolean): Single<List<MessageContentMoshi>>{

        return getNetworkService().updateMessageStatus(messageId, isRead)
            .flatMap {
                MessageRepository.instance.getBroadcastMessages(0L, 20L, AppConfig.FeatureFlags.instances().name)
            }.map {
                it
            }
    }

    /**
     * The language is read inside flatMap, so the reload uses the locale current when the clear
     * call completes, not when this method was called.
     */
    fun deleteDeviceMessage(msg: MessageDeleteMoshi): Single<List<MessageContentMoshi>> {

        return getNetworkService().clearMessage(msg)
            .flatMap {
                val lang = LocaleManager.getInstance(BaseApplication.instance).language.locale.toString()
                MessageRepository.instance.getDeviceMessages(lang, 0L, 20L)
            }.map {
                it
            }
    }

    /**
     * readMessage runs first, then the first broadcast page of 20 items is loaded from index 0.
     */
    fun updateBroadcastReadStatus(moshi: MessageReadMoshi): Single<List<MessageContentMoshi>> {

        return getNetworkService().readMessage(moshi)
            .flatMap {
                MessageRepository.instance.getBroadcastMessages(0L, 20L, AppConfig.FeatureFlags.instances().name)
            }.map {
                it
            }
    }

    /**
     * isFavorite goes in as the second argument of updateMessageReadStatus, after which the first
     * device page is reloaded.
     */
    fun updateDeviceStatus(messageId: Long, isFavorite: Boolean): Single<List<MessageContentMoshi>> {
        return getNetworkService().updateMessageReadStatus(messageId, isFavorite)
            .flatMap {
                val lang = LocaleManager.getInstance(BaseApplication.instance).language.locale.toString()
                MessageRepository.instance.getDeviceMessages(lang, 0L, 20L)
            }.map {
                it
            }
    }

    /**
     * markMessageRead runs first, then the same localized device-page reload as in
     * deleteDeviceMessage.
     */
    fun updateDeviceReadStatus(moshi: MessageReadMoshi) : Single<List<MessageContentMoshi>> {

        return getNetworkService().markMessageRead(moshi)
            .flatMap {
                val lang = LocaleManager.getInstance(BaseApplication.instance).language.locale.toString()
                MessageRepository.instance.getDeviceMessages(lang, 0L, 20L)
            }.map {
                it
            }
    }

    // Chooses the cloud endpoint from the current user's account state
    private fun getNetworkService(): CloudClient {
        val secondaryUser = UserManager.secondaryUser
        // getInstance is chosen only for a migrated user without a valid email; a valid email or
        // an unmigrated account both lead to getEuInstance, and because this runs on every call a
        // change of state applies to the next request.
        return if (!secondaryUser.hasValidEmail() && secondaryUser.migrated) {
            CloudClient.getInstance()
        } else {
            CloudClient.getEuInstance()
        }
    }

    /**
     * A BehaviorSubject replays its most recent list, if it has one, to each new subscriber, so a
     * screen gets the current invitations as soon as it subscribes.
     */
    fun getInvitationsObservable(): BehaviorSubject<List<InvitationMoshi>> {
        return MessageRepository.instance.getInvitationsSubject()
    }

    /**
     * Computed getter: each read asks the repository again and nothing is cached in the
     * view-model.
     */
    val invitations: List<InvitationMoshi>
        get() = MessageRepository.instance.getInvitationList()

    val deviceMessagesLive: BehaviorSubject<List<MessageContentMoshi>>
        get() = MessageRepository.instance.getDeviceMessagesSubject()

    val broadcastMessages: List<MessageContentMoshi>
        get() = MessageRepository.instance.getDeviceMessageList()

    val broadcastTotalCount: Int
        get() = MessageRepository.instance.getUnreadDeviceCount()

    val deviceTotalCount: Int
        get() = MessageRepository.instance.getUnreadBroadcastCount()

    fun getBroadcastMessagesLive(): BehaviorSubject<List<MessageContentMoshi>> {
        return MessageRepository.instance.getBroadcastMessagesSubject()
    }

    val deviceMessages: List<MessageContentMoshi>
        get() = MessageRepository.instance.getBroadcastMessageList()

    fun getBroadcastPageIndex(): Long {
        return MessageRepository.instance.getNextBroadcastPage()
    }

    fun getDevicePageIndex(): Long {
        return MessageRepository.instance.getNextDevicePage()
    }

    /**
     * Reads the repository's pending invitation count.
     */
    val broadcastPendingCount: Int
        get() = MessageRepository.instance.getPendingInvitationCount()
}
