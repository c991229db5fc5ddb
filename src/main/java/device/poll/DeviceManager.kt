package device.poll

import app.cloud.CloudClient
import app.feedback.AppUtils
import app.map.DeviceInfo
import app.region.RealmRegion
import app.state.AppHolder
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.realm.Realm
import timber.log.Timber

/**
 * Keeps which cloud region each device belongs to while the account moves from the legacy platform
 * to the Frankfurt one: the ids of devices already moved (told by UserManager and by binding), the
 * ids still waiting for their firmware to move, and each device's preferred end point.
 */
class DeviceManager private constructor() : UserManager.DeviceIdListener {

    companion object {
        @get:JvmName("instance")
        val instance: DeviceManager by lazy { DeviceManager() }

        fun getInstance(): DeviceManager = instance
    }

    /** Devices that already talk to the Frankfurt platform. */
    val ids: MutableList<String> = ArrayList()

    /** Devices whose firmware allows the move but that have not reported there yet. */
    val pendingIds: MutableSet<String> = HashSet()

    /** The region chosen for each device id. */
    val endpoints: MutableMap<String, RealmRegion> = HashMap()

    private val disposables = CompositeDisposable()

    override fun onDeviceIds(deviceIds: List<String>) {
        deviceIds.filterNot { ids.contains(it) }.forEach { ids.add(it) }
    }

    /**
     * Records the device's region and stores it on the server as the device property
     * preferred_end_point ("legacy" or "frankfurt") through the given cloud instance.
     */
    fun setPreferredEndpoint(deviceId: String, region: RealmRegion, api: CloudClient) {
        endpoints[deviceId] = region
        val update = DeviceMoshi(deviceId = deviceId, properties = mapOf("preferred_end_point" to region.label))
        disposables.add(
            api.updateDeviceProperties(deviceId, update)
                .subscribeBy(onError = { Timber.e(it, "set preferred end point failed") }, onSuccess = {})
        )
    }

    /**
     * Devices of the legacy account that are missing from the new one: the signed-in user is bound
     * to each on the default instance, and they count as moved.
     */
    fun bindUserToDevices(devices: List<DeviceMoshi>) {
        val userId = UserManager.secondaryUser.userId ?: return
        devices.forEach { device ->
            disposables.add(
                CloudClient.getInstance().bindDeviceUser(device.deviceId, userId)
                    .subscribeBy(onError = { Timber.e(it, "bind user to device failed") }, onSuccess = {
                        if (!ids.contains(device.deviceId)) ids.add(device.deviceId)
                    })
            )
        }
    }

    /** The user's own devices on the new platform: they count as moved, here and in the stored records. */
    fun refreshDevices(devices: List<DeviceMoshi>) {
        devices.forEach { device ->
            if (!ids.contains(device.deviceId)) ids.add(device.deviceId)
            UserManager.secondaryUser.markDeviceMigrated(device.deviceId)
        }
    }

    /**
     * Copies the Google Home settings of a device on the new platform to its record on the legacy
     * instance, so both answer the same. Only the given (non-null) values are sent.
     */
    fun updateGoogleHomeSettings(deviceId: String, currentUserId: String?, previousUserId: String?, enable: String?) {
        val properties = mutableMapOf<String, String>()
        currentUserId?.let { properties["google_home_current_user_id"] = it }
        previousUserId?.let { properties["google_home_previous_user_id"] = it }
        enable?.let { properties["google_home_enable"] = it }
        if (properties.isEmpty()) return
        disposables.add(
            CloudClient.getEuInstance().updateDeviceProperties(deviceId, DeviceMoshi(deviceId = deviceId, properties = properties))
                .subscribeBy(onError = { Timber.e(it, "update google home settings failed") }, onSuccess = {})
        )
    }

    /**
     * Keeps the account and password of the last sign-in in the given region's database, on the row
     * of this install (the same row that holds the retained account).
     */
    fun saveLoginInfo(account: String, password: String, realm: Realm) {
        val key = AppUtils.getOrCreateUniqueUserKey(AppHolder.app!!)
        try {
            realm.beginTransaction()
            val info = realm.where(DeviceInfo::class.java).equalTo("id", key).findFirst()
                ?: DeviceInfo().apply { id = key }
            info.setDeviceNameValue(account)
            info.setSerialNumber(password)
            realm.copyToRealmOrUpdate(info)
            realm.commitTransaction()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to save login info")
        } finally {
            if (realm.isInTransaction) realm.cancelTransaction()
            realm.close()
        }
    }

    /**
     * Signs in to the Frankfurt account with the password saved there at the last move, then sets
     * that account's password to the one in [user], so that signing in with it succeeds. Emits the
     * updated user; fails when no password was saved for [username].
     */
    fun login(username: String, user: UserMoshi): Single<UserMoshi> {
        val saved = loadPassword(username) ?: return Single.error(IllegalStateException("no saved login info"))
        val eu = CloudClient.getEuInstance()
        return eu.login(username, saved)
            .flatMap { eu.getCurrentUser() }
            .flatMap { current ->
                val userId = user.userId ?: current.userId!!
                eu.updateUser(userId, user.copy(userId = userId))
            }
    }

    private fun loadPassword(username: String): String? {
        val key = AppUtils.getOrCreateUniqueUserKey(AppHolder.app!!)
        var realm: Realm? = null
        return try {
            realm = app.data.RealmProvider.instance.getRealm(RealmRegion.FrankfurtRegion)
            val info = realm.where(DeviceInfo::class.java).equalTo("id", key).findFirst()
            if (info != null && info.getDeviceName() == username) info.serial() else null
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to read login info")
            null
        } finally {
            realm?.close()
        }
    }
}

/** True when the device already talks to the Frankfurt platform. */
fun isDeviceTracked(device: DeviceMoshi): Boolean = DeviceManager.instance.ids.contains(device.deviceId)
