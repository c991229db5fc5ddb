package app.broadcast

import app.cloud.CloudClient
import protocol.MessageEvent
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference

/**
 * The app-wide cache of the three message lists (device messages, notifications and share
 * invitations), with their unread and pending counts. Each query loads one page from the cloud:
 * page 0 replaces the cached list, a later page is added to it, and the whole list is answered;
 * push events mark the cache stale, so the next screen reloads.
 */
class MessageRepository private constructor() {

    interface UnreadBadgeListener {
        fun onBadgeChanged(device: Boolean, share: Boolean, broadcast: Boolean)
    }

    companion object {
        @get:JvmName("instance")
        val instance: MessageRepository by lazy { MessageRepository() }

        fun getInstance(): MessageRepository = instance
    }

    private val deviceMessages = BehaviorSubject.createDefault<List<MessageContentMoshi>>(emptyList())
    private val broadcastMessages = BehaviorSubject.createDefault<List<MessageContentMoshi>>(emptyList())
    private val invitations = BehaviorSubject.createDefault<List<InvitationMoshi>>(emptyList())

    /** False while a list is loading, true once it has arrived (or failed). */
    val loadingSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)

    private val events = ArrayList<MessageEvent>()
    private var listener: WeakReference<UnreadBadgeListener>? = null
    private var loaded = false
    private var unreadDeviceCount = 0
    private var unreadBroadcastCount = 0
    private var pendingInvitationCount = 0
    /** The page to ask for next; 0 once the last page was read. */
    private var nextDevicePage = 0L
    private var nextBroadcastPage = 0L

    fun setMessageInterface(listener: UnreadBadgeListener) {
        this.listener = WeakReference(listener)
    }

    /** True until the lists were loaded once, and again after a push event or clear(). */
    fun shouldRefresh(): Boolean = !loaded

    fun getDeviceMessages(lang: String, page: Long, size: Long): Single<List<MessageContentMoshi>> {
        loadingSubject.onNext(false)
        return cloud().getMessagesByLang(lang, page, size)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { result ->
                // Parsed once here, so the screens find deviceContent / broadcastContent set.
                result.content.forEach { it.resolveType() }
                nextDevicePage = if (result.isLast) 0L else result.number + 1
                // Page 0 replaces the list; a later page (loading more) is added below it.
                deviceMessages.onNext(if (page == 0L) result.content else getDeviceMessageList() + result.content)
                // The pushed alerts are in the reloaded list now.
                events.clear()
                loaded = true
                updateUnreadCounts()
            }
            .doFinally { loadingSubject.onNext(true) }
            .map { getDeviceMessageList() }
    }

    fun getBroadcastMessages(page: Long, size: Long, appName: String): Single<List<MessageContentMoshi>> {
        loadingSubject.onNext(false)
        return cloud().getMessages(page, size, appName)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { result ->
                result.content.forEach { it.resolveType() }
                nextBroadcastPage = if (result.isLast) 0L else result.number + 1
                broadcastMessages.onNext(if (page == 0L) result.content else getBroadcastMessageList() + result.content)
                updateUnreadCounts()
            }
            .doFinally { loadingSubject.onNext(true) }
            .map { getBroadcastMessageList() }
    }

    fun getInvitations(status: InvitationStatus? = null): Single<List<InvitationMoshi>> {
        return cloud().getInvitations(status)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.invitations }
            .doOnSuccess { list ->
                invitations.onNext(list)
                updateUnreadCounts()
            }
    }

    fun getDeviceMessagesSubject(): BehaviorSubject<List<MessageContentMoshi>> = deviceMessages

    fun getBroadcastMessagesSubject(): BehaviorSubject<List<MessageContentMoshi>> = broadcastMessages

    fun getInvitationsSubject(): BehaviorSubject<List<InvitationMoshi>> = invitations

    fun getDeviceMessageList(): List<MessageContentMoshi> = deviceMessages.value ?: emptyList()

    fun getBroadcastMessageList(): List<MessageContentMoshi> = broadcastMessages.value ?: emptyList()

    fun getInvitationList(): List<InvitationMoshi> = invitations.value ?: emptyList()

    fun getUnreadDeviceCount(): Int = unreadDeviceCount

    fun getUnreadBroadcastCount(): Int = unreadBroadcastCount

    fun getPendingInvitationCount(): Int = pendingInvitationCount

    fun getNextDevicePage(): Long = nextDevicePage

    fun getNextBroadcastPage(): Long = nextBroadcastPage

    /** Counts unread messages and pending invitations in the cached lists and tells the badge. */
    fun updateUnreadCounts() {
        unreadDeviceCount = getDeviceMessageList().count { !it.read }
        unreadBroadcastCount = getBroadcastMessageList().count { !it.read }
        pendingInvitationCount = getInvitationList().count { it.invitationStatus == InvitationStatus.INVITED }
        listener?.get()?.onBadgeChanged(unreadDeviceCount > 0 || events.isNotEmpty(), pendingInvitationCount > 0, unreadBroadcastCount > 0)
    }

    fun containsEvent(event: MessageEvent): Boolean = events.contains(event)

    /** A pushed alert: kept until the lists are loaded again, which it makes necessary. */
    fun addEvent(event: MessageEvent) {
        events.add(event)
        loaded = false
        updateUnreadCounts()
    }

    /** Signing out or deleting the account: nothing of the last account stays. */
    fun clear() {
        events.clear()
        deviceMessages.onNext(emptyList())
        broadcastMessages.onNext(emptyList())
        invitations.onNext(emptyList())
        nextDevicePage = 0L
        nextBroadcastPage = 0L
        loaded = false
        updateUnreadCounts()
    }

    // The same choice of cloud instance as MessageViewModel.
    private fun cloud(): CloudClient {
        val secondary = UserManager.secondaryUser
        return if (!secondary.hasValidEmail() && secondary.migrated) {
            CloudClient.getInstance()
        } else {
            CloudClient.getEuInstance()
        }
    }
}
