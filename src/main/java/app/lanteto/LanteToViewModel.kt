/*
 * Holds the state behind a screen for sharing a device on trial: the trial schedule, the single
 * chosen authority, the device's users and its pending invitations. Every network call goes
 * through the DeviceController held weakly in viewRef, and fails with InvalidDeviceInfoException
 * when that reference is unset or already cleared. fetchTrialConfig fills the schedule fields, and
 * the getters fall back to defaults until it has run. loadCounts fills deviceUsers and invitations
 * and records their sum in totalCount. release must be called when the screen goes away, because
 * it disposes the subscriptions this class starts itself.
 */
package app.lanteto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import activity.BaseViewModel
import app.alexa.AlexaDiscoveryClient
import app.cloud.CloudClient as NetworkService
import app.config.AppConfig
import app.device.ModelFamily as CleanMode
import app.device.DeviceCatalog
import app.device.DeviceController
import app.device.getConnectionType
import com.dorrinia.android.cloudservice.exceptions.InvalidDeviceInfoException
import app.feedback.DateUtils
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.DeviceUserMoshi
import com.dorrinia.android.common_models.moshi.InvitationMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.dorrinia.android.common_models.moshi.TrialAuthority
import com.dorrinia.android.common_models.moshi.TrialDeviceConfigMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import okhttp3.Response
import okhttp3.ResponseBody

class LanteToViewModel : BaseViewModel() {
    /**
     * Kept weak so the ViewModel does not keep the controller alive, which is why every call
     * re-reads it with get().
     */
    private var viewRef: WeakReference<DeviceController>? = null

    private var device: DeviceMoshi? = null

    private var deviceUsers = mutableListOf<DeviceUserMoshi>()

    private var invitations = mutableListOf<InvitationMoshi>()

    private var user: UserMoshi? = null
    private var config: TrialDeviceConfigMoshi? = null

    private var startTime: String? = null

    /**
     * Reads the local "H:M" string, or "09:00" when nothing is set, so the default gives 9.
     */
    val startHour: Int
        get() = getStartTime().split(":")[0].toInt()

    val startMinute: Int
        get() = getStartTime().split(":")[1].toInt()

    private var endTime: String? = null

    val endHour: Int
        get() = getEndTime().split(":")[0].toInt()

    val endMinute: Int
        get() = getEndTime().split(":")[1].toInt()

    private var intervalMinutes: Int? = null
    private var snoozeMinutes: Int? = null
    private var authorities = mutableListOf<TrialAuthority>()
    private var pendingAuthorities = mutableListOf<TrialAuthority>()

    private val disposables = CompositeDisposable()

    /**
     * Converts the local end time to UTC minute of day; if localTimeToUtc returns "14:30", the
     * result is 14*60+30 = 870.
     */
    val endMinutes: Int
        get() {
            val times = DateUtils.localTimeToUtc(endTime ?: "16:00")
            return times.split(":")[0].toInt() * 60 + times.split(":")[1].toInt()
        }

    val startMinutes: Int
        get() {
            val times = DateUtils.localTimeToUtc(startTime ?: "09:00")
            return times.split(":")[0].toInt() * 60 + times.split(":")[1].toInt()
        }

    /**
     * Computed live from both lists, whereas totalCount keeps the sum from the last loadCounts
     * emission.
     */
    val totalUserCount: Int
        get() {
            return deviceUsers.size + invitations.size
        }

    var totalCount = 0
        private set

    /**
     * Base64-decodes the user's icon; empty bytes give null, and BitmapFactory also returns null
     * for bytes it cannot decode.
     */
    val userIcon: Bitmap?
        get() = user?.icon?.let {
            val decodedByte = Base64.decode(it, Base64.NO_WRAP)
            if (decodedByte.isNotEmpty()) {
                BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.size)
            } else null
        }

    /**
     * After a CompositeDisposable is disposed, anything added later is disposed at once, so
     * refreshTrialAuthority's inner request cannot run after this.
     */
    override fun release() {
        disposables.dispose()
    }

    fun setViewRef(viewRef: WeakReference<DeviceController>?) {
        this.viewRef = viewRef
    }

    fun getViewRef(): WeakReference<DeviceController>? = viewRef

    fun fetchDeviceUser(deviceId: String, userId: String): Single<ResponseBody> {
        return viewRef?.get()?.let { it.getConnectionType().bindDevice(deviceId, userId) }
                ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * Caches the fetched config and rebuilds the authority and schedule fields inside map, so they
     * change only when a subscriber receives the config.
     */
    fun fetchTrialConfig(deviceId: String): Single<TrialDeviceConfigMoshi> {
        return viewRef?.get()?.let {
            it.getConnectionType().getTrialDeviceConfig(deviceId)
                .map { trialConfig ->
                    config = trialConfig
                    authorities.clear()
                    // only the first authority is used
                    trialConfig.authorities?.run {
                        // Only a non-null authorities list reaches here; an empty one makes get(0)
                        // throw, and the Single then reports that error.
                        authorities.add(get(0))
                        // The server sends minutes of day in UTC; 570 becomes "9:30" before being
                        // converted to a local time string.
                        startTime = DateUtils.utcTimeToLocal(toTimeString(config?.startMinuteOfDay!!))
                        endTime = DateUtils.utcTimeToLocal(toTimeString(config?.endMinuteOfDay!!))
                        intervalMinutes = config?.expirationInMinutes
                        snoozeMinutes = config?.maxTrialUsers
                    }

                    trialConfig
                }
        } ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * Does no zero-padding, so 545 gives "9:5" rather than "09:05".
     */
    private fun toTimeString(minutes: Int): String = "${minutes / 60}:${minutes % 60}"

    fun setDevice(device: DeviceMoshi?) {
        this.device = device
    }

    fun getDevice(): DeviceMoshi? = device

    fun setStartTime(start: String) {
        startTime = start
    }

    fun getStartTime(): String = startTime ?: "09:00"

    fun setEndTime(end: String) {
        endTime = end
    }

    fun getEndTime(): String = endTime ?: "16:00"

    fun setIntervalMinutes(interval: Int) {
        intervalMinutes = interval
    }

    fun getIntervalMinutes(): Int = intervalMinutes ?: 30

    fun setSnoozeMinutes(interval: Int) {
        snoozeMinutes = interval
    }

    fun getSnoozeMinutes(): Int {
        return snoozeMinutes ?: 5
    }

    fun getAuthorities(): List<TrialAuthority> = authorities

    fun getPendingAuthorities(): List<TrialAuthority> {
        return pendingAuthorities
    }

    fun getConfig(): TrialDeviceConfigMoshi? = config

    /**
     * Replaces any earlier choice, so pendingAuthorities never holds more than one entry.
     */
    fun setAuthority(authority: TrialAuthority) {
        pendingAuthorities.clear()
        pendingAuthorities.add(authority)
    }

    private fun loadAlexaToken(deviceId: String): Completable {
        val controller = viewRef?.get()
        // Reads the stored refresh token from the device's property map; the property key must
        // match the one refreshAlexaToken updates.
        val newToken = controller?.device?.properties?.get("alexa_refreash_token")
        // Does the work only when a non-empty token exists; otherwise it completes at once, so
        // refreshTrialAuthority still moves on.
        return if (viewRef != null && controller != null && newToken != null && newToken.isNotEmpty()) {
            // On the io scheduler, requests an access token and then sends the delete report;
            // ignoreElement drops both responses.
            Single.just(newToken)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map {
                        parseAlexaToken(it)
                    }
                    .map {
                        fetchDeviceToken(deviceId, it)
                    }
                    .ignoreElement()
        } else Completable.complete()
    }

    private fun refreshAlexaToken(deviceId: String): Completable {
        // Runs only for the default device, and onErrorComplete turns any failure of the property
        // update into plain completion.
        return if (viewRef != null && viewRef!!.get()?.isDefaultDevice == true) {
            getNetworkService().updateDeviceProperty(deviceId, "alexa_refreash_token")
                .flatMapCompletable {
                    toEmptyCompletable(it)
                }
                .onErrorComplete()
        } else Completable.complete()
    }


    /**
     * Fills deviceUsers with every user from the device info whose userId is not contained in
     * ownerId, then emits the size of that filtered list.
     */
    private fun countDeviceUsers(deviceId: String): Single<Int> {
        val controller = viewRef?.get() ?: return Single.error(InvalidDeviceInfoException())
        return controller.getConnectionType().getDeviceInfo(deviceId).map {
            it.run {
                this@LanteToViewModel.deviceUsers.clear()
                if (deviceUsers?.size != 0) {
                    deviceUsers?.forEach { user ->
                        if (ownerId?.contains(user.userId) != true) this@LanteToViewModel.deviceUsers.add(user) //owner
                    }
                }
            }
            deviceUsers.size
        }
    }

    private fun countInvitations(deviceId: String): Single<Int> {
        val controller = viewRef?.get() ?: return Single.error(InvalidDeviceInfoException())
        // Keeps only invitations still in INVITED state that are not duplicates; when the
        // supported-model flag is on, invitations for non-vacuum product lines are skipped.
        return controller.getConnectionType().updateInvitation(deviceId, InvitationStatus.INVITED).map { invitations ->
            invitations.run {
                this@LanteToViewModel.invitations.clear()
                if (this.invitations.isNotEmpty()) {
                    this.invitations.forEach inviteMoshi@{ invite ->
                        if (AppConfig.FeatureFlags.instance().isSupportedModel && DeviceCatalog.instance.getProductLine(invite.manufacturerId, invite.modelId) != CleanMode.VACUUM)
                            return@inviteMoshi
                        if (InvitationStatus.INVITED == invite.invitationStatus) {
                            if (!isDuplicateInvitation(invite))
                                this@LanteToViewModel.invitations.add(invite)
                        }
                    }
                }
            }
            this@LanteToViewModel.invitations.size
        }
    }

    /**
     * True when the invitee already appears in deviceUsers or in the invitations collected so far,
     * checked against whatever both lists hold at call time.
     */
    private fun isDuplicateInvitation(invite: InvitationMoshi): Boolean {
        if (deviceUsers.isNotEmpty()) {
            deviceUsers.forEach { deviceUser ->
                if (deviceUser.userId == invite.inviteeId)
                    return true
                if (invitations.isNotEmpty()) {
                    invitations.forEach {
                        if (it.inviteeId == invite.inviteeId)
                            return true
                    }
                }
            }
        } else {
            if (invitations.isNotEmpty()) {
                invitations.forEach {
                    if (it.inviteeId == invite.inviteeId)
                        return true
                }
            }
        }
        return false
    }

    /**
     * Each Single emits once, so combineLatest yields a single sum, for example 2 users plus 1
     * invitation gives 3, which is also stored in totalCount.
     */
    fun loadCounts(deviceId: String): Observable<Int> {
        return Observable.combineLatest(
            countDeviceUsers(deviceId).toObservable(),
            countInvitations(deviceId).toObservable()
        ) { deviceUserCount, invitationCount ->
            deviceUserCount + invitationCount
        }.map { count ->
            count.apply {
                totalCount = count
            }
        }
    }

    fun getUser(): UserMoshi? {
        return user
    }

    /**
     * Stores the fetched user so getUser and userIcon reflect it once the Single delivers.
     */
    fun fetchUserByAccount(account: String): Single<UserMoshi> {
        return viewRef?.get()?.let {
            it.getConnectionType().getUserByAccount(account)
                .map { user ->
                    user.apply {
                        this@LanteToViewModel.user = user
                    }
                }
        } ?: Single.error(InvalidDeviceInfoException())
    }

    fun getDeviceUsers(): List<DeviceUserMoshi> = deviceUsers

    fun getInvitations(): List<InvitationMoshi> = invitations

    fun unbindDevice(deviceId: String): Single<ResponseBody> {
        return viewRef?.get()?.let {
            it.getConnectionType().deleteTrialDevice(deviceId)
        } ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * After the server deletes the trial device, clears every cached schedule and authority field,
     * so the getters return their defaults of "09:00", "16:00", 30 and 5.
     */
    fun unbindDeviceAndReset(deviceId: String): Single<ResponseBody> {
        return viewRef?.get()?.let {
            it.getConnectionType().deleteTrialDevice(deviceId)
                .map {
                    authorities.clear()
                    pendingAuthorities.clear()
                    startTime = null
                    endTime = null
                    config = null
                    intervalMinutes = null
                    snoozeMinutes = null
                    fetchTrialConfig(deviceId)
                    it
                }
        } ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * Zero-pads both parts, so (9, 5) gives "09:05", the padded form the hour and minute getters
     * can split.
     */
    fun formatTime(hour: Int, minute: Int): String = "${if (hour < 10) "0$hour" else hour}:${if (minute < 10) "0$minute" else minute}"

    fun removeDeviceUser(deviceId: String, userId: String): Single<ResponseBody> {
        return viewRef?.get()?.let {
            it.getConnectionType().unbindDevice(deviceId, userId)
        } ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * Runs in a fixed order: refresh the token property, then use the token; errors from either
     * are swallowed, and only then is the device user removed.
     */
    fun refreshTrialAuthority(deviceId: String, userId: String): Completable {
        return refreshAlexaToken(deviceId).andThen(loadAlexaToken(deviceId)).onErrorComplete().andThen(CompletableSource { observer ->
            disposables.add(
                    getNetworkService().removeDeviceUser(deviceId, userId)
                            .subscribeBy(onError = {
                                observer.onError(it)
                            }, onSuccess = {
                                observer.onComplete()
                            })
            )
        })
    }

    fun updateTrialConfig(deviceId: String, trialDeviceConfigMoshi: TrialDeviceConfigMoshi): Single<ResponseBody> {
        return viewRef?.get()?.let {
            it.getConnectionType().updateTrialConfig(deviceId, trialDeviceConfigMoshi)
        } ?: Single.error(InvalidDeviceInfoException())
    }

    /**
     * Selects the default client when the secondary user has no valid email and is migrated; in
     * every other case it selects the EU client.
     */
    private fun getNetworkService(): NetworkService {
        UserManager.secondaryUser.run {
            return if ((!hasValidEmail() && migrated))
                NetworkService.getInstance()
            else NetworkService.getEuInstance()
        }
    }

    private fun parseAlexaToken(token: String): Response = AlexaDiscoveryClient.requestAccessToken(token)

    private fun fetchDeviceToken(deviceId: String, alexa: Response): Response = AlexaDiscoveryClient.sendDeleteReport(deviceId)

    private fun toEmptyCompletable(response: DeviceMoshi): CompletableSource = Completable.complete()
}
