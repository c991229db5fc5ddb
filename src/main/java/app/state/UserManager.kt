/*
 * Keeps an in-memory copy of one user's profile, refresh token, retained account and device list,
 * backed by the Realm configuration that its RealmRegion selects. Two process-wide instances
 * exist, one per region, and both are built lazily through InstanceHolder because the constructor
 * is private. The init block loads state at construction: a DeviceInfo row keyed by the app's
 * unique user key yields the refresh token and account, and the token then finds the UserRealm
 * row. Each method that writes to the database opens its own Realm, writes inside a transaction,
 * and in finally cancels any still-open transaction and closes the Realm, so exceptions are logged
 * rather than thrown. The private-set fields change only through these methods, mostly after a
 * commit succeeds.
 */
package app.state

import android.annotation.SuppressLint
import android.util.Base64
import app.data.RealmProvider
import app.feedback.AppUtils
import app.map.DeviceConfig
import app.map.DeviceInfo
import app.map.DeviceRecord
import app.map.UserRealm
import app.region.RealmRegion
import timber.log.Timber
import com.dorrinia.android.common_models.enums.GenderEnum
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import io.realm.Realm
import java.lang.ref.WeakReference
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * Takes the region whose Realm every database call below opens, and a weak listener reference, so
 * this manager never keeps the listener alive and init skips notifications once the reference has
 * been cleared.
 */
class UserManager private constructor(
    private val realmConfig: RealmRegion,
    private val listener: WeakReference<DeviceIdListener>
) {

    /**
     * Called from init once per stored device record, each time with a list that holds that
     * device's id if the record reports ready() and is empty otherwise; for three devices of which
     * one is ready, the listener gets three calls and only one of them is non-empty.
     */
    interface DeviceIdListener {
        fun onDeviceIds(deviceIds: List<String>)
    }

    /**
     * Both properties read from InstanceHolder, so the first access to either one builds both
     * managers at once; AppHolder.app and AppHolder.callbackRef must already be set by then, or
     * the !! operators throw while the holder initializes.
     */
    companion object Instances {
        val primaryUser by lazy { InstanceHolder.primary }
        val secondaryUser by lazy { InstanceHolder.secondary }
    }

    /**
     * Starts at, and falls back to, the same fixed default string that init, loadUserFromDatabase
     * and reset assign when the stored birthday is null or the state is cleared.
     */
    var birthday: String? = "1990-01-01"
        private set
    var username: String? = null
        private set
    var email: String? = null
        private set
    /**
     * Retained account name, read from the DeviceInfo row's device-name field; reset leaves it
     * alone, and in memory only clearAccount and updateRetainedAccount change it.
     */
    var account: String? = null
        private set
    /**
     * Mirrors the model field of the DeviceInfo row; init uses it to find the UserRealm row, and
     * saveUser stores it into that row, as an empty string when it is null.
     */
    var refreshToken: String? = null
        private set
    var userId: String? = null
        private set
    var address: String? = null
        private set
    var name: String? = null
        private set
    var language: String? = null
        private set
    var region: String? = null
        private set
    /**
     * Cached converted device list, null until a user is loaded; init, loadUserFromDatabase and
     * replaceDevices swap the whole list, while updateDevice changes only the stored record and
     * leaves this cache as it was.
     */
    var devices: List<DeviceMoshi>? = null
        private set
    var avatar: ByteArray? = null
        private set
    var pendingAvatar: ByteArray? = null
        private set
    var gender: GenderEnum = GenderEnum.UNKNOWN
        private set
    // 标记用户是否已迁移
    var migrated: Boolean = false
        private set
    /**
     * Holds the subscriptions created when stored devices are converted to DeviceMoshi in init and
     * loadUserFromDatabase.
     */
    private val disposables = CompositeDisposable()

    /**
     * Refreshes the in-memory profile from the UserRealm row whose id field equals userId, using
     * its own Realm instance; if no row matches, every field keeps its previous value. saveUser
     * calls it right after its commit so the new row is visible. It leaves refreshToken, account
     * and migrated untouched.
     */
    private fun loadUserFromDatabase(userId: String) {
        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            val user = realm.where(UserRealm::class.java).equalTo("id", userId).findFirst()
            user?.let {
                this.userId = it.userId
                this.email = it.email
                this.name = it.name
                this.address = it.address
                this.username = it.username
                this.gender = GenderEnum.findByRawValue(it.gender)
                this.birthday = it.birthday ?: "1990-01-01"
                this.language = it.language
                this.region = it.region
                this.avatar = it.avatar
                // No scheduler is given, so the chain runs synchronously on the calling thread and
                // devices is assigned before finally closes the Realm that the device objects
                // belong to.
                disposables.add(
                    Observable.fromIterable(it.devices)
                        .map { deviceRealm ->
                            deviceRealm.toMoshi()
                        }
                        .toList()
                        .subscribe({
                            this.devices = it
                        }, {
                            Timber.e(it, "Failed to convert DeviceRealm to DeviceMoshi")
                        })
                )
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to load user info from database")
        } finally {
            realm?.close()
        }
    }

    /**
     * Loads state once at construction. The unique user key selects a DeviceInfo row, whose model
     * field yields refreshToken and whose device-name field yields account; refreshToken then
     * selects the UserRealm row for the profile and devices. Missing rows leave the defaults in
     * place, and failures are only logged.
     */
    init {
        // Throws during construction if the application reference has not been stored yet.
        val context = AppHolder.app!!
        val id = AppUtils.getOrCreateUniqueUserKey(context)

        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            val deviceInfo = realm.where(DeviceInfo::class.java).equalTo("id", id)
                .findFirst()
            // Without a DeviceInfo row for this key, no user lookup is attempted and all fields
            // keep their defaults.
            if (deviceInfo != null) {
                this.refreshToken = deviceInfo.model
                this.account = deviceInfo.deviceName

                val userRealm = realm.where(UserRealm::class.java)
                    .equalTo("refreshToken", this.refreshToken).findFirst()
                if (userRealm != null) {
                    this.userId = userRealm.userId
                    this.email = userRealm.email
                    this.gender = GenderEnum.findByRawValue(userRealm.gender)
                    this.birthday = userRealm.birthday ?: "1990-01-01"
                    this.username = userRealm.username
                    this.language = userRealm.language
                    this.avatar = userRealm.avatar
                    this.migrated = userRealm.migrated

                    this.name = userRealm.name
                    this.address = userRealm.address
                    this.region = userRealm.region

                    disposables.add(
                        Observable.fromIterable(userRealm.devices)
                            .map {
                                // A fresh list is built per device, so each listener call reports
                                // at most one id; a device that is not ready() is still converted
                                // into devices but contributes an empty list.
                                val ids = arrayListOf<String>()
                                if (it.ready()) {
                                    ids.add(it.deviceId)
                                }
                                listener.get()?.onDeviceIds(ids)
                                it.toMoshi()
                            }
                            .toList()
                            .subscribe({
                                devices = it
                            }, {
                                Timber.e(it, "Failed to convert DeviceRealm to DeviceMoshi")
                            })
                    )
                }
            }
            // Closed here on success; the catch block closes it when an exception interrupts the
            // lookups.
            realm.close()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to open database.")
            realm?.close()
        }
    }

    /**
     * True only when email is non-null and AppUtils.isValidPhone accepts it; a null email gives
     * false without calling AppUtils.
     */
    fun hasValidEmail(): Boolean {
        return email?.let { AppUtils.isValidPhone(it) } ?: false
    }

    /**
     * Clears the retained account stored on the DeviceInfo row and leaves the row's token alone;
     * the in-memory account keeps its value until clearAccount is called.
     */
    @SuppressLint("HardwareIds")
    fun clearRetainedAccount() {
        val context = AppHolder.app!!
        val id = AppUtils.getOrCreateUniqueUserKey(context)
        // For an empty key, nothing is read or written.
        if (id.isEmpty()) {
            return
        }

        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            val deviceInfo = realm.where(DeviceInfo::class.java).equalTo("id", id)
                .findFirst()
            if (deviceInfo != null) {
                deviceInfo.setDeviceNameValue(null)
                realm.copyToRealmOrUpdate(deviceInfo)
            }

            // The commit also runs when no DeviceInfo row exists, ending an empty transaction.
            realm.commitTransaction()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to clear retained account")
        } finally {
            // This is reached after an exception between begin and commit: the open transaction is
            // cancelled so no partial write is kept, and then the Realm is closed. The same
            // pattern ends every writing method below.
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Sets the ready state on the DeviceRecord with this deviceId, which init later uses to decide
     * what it reports to the listener. An unknown id opens no transaction and changes nothing, and
     * the cached devices list is not touched.
     */
    fun markDeviceMigrated(deviceId: String) {
        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            val deviceRealm = realm.where(DeviceRecord::class.java).equalTo("deviceId", deviceId)
                .findFirst()
            deviceRealm?.let {
                realm.beginTransaction()
                it.setReadyState(true)
                realm.commitTransaction()
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to set device migrated")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Does nothing while no user is loaded. The in-memory flag is set inside the transaction,
     * before the commit, and only when the UserRealm row exists.
     */
    fun markUserMigrated() {
        val userId = this.userId ?: return
        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            val user = realm.where(UserRealm::class.java)
                .equalTo("id", userId).findFirst()
            if (user != null) {
                this.migrated = true
                user.migrated = migrated
            }

            realm.commitTransaction()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to set user migrated.")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Writes the token into the DeviceInfo row's model field, creating the row under the unique
     * user key if needed, and into the loaded user's UserRealm row, all in one transaction. The
     * in-memory refreshToken changes only after the commit, so on failure it keeps the old token.
     */
    @SuppressLint("HardwareIds")
    fun updateRefreshToken(token: String) {
        val context = AppHolder.app!!
        val key = AppUtils.getOrCreateUniqueUserKey(context)
        if (key.isEmpty()) {
            return
        }

        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            var info = realm.where(DeviceInfo::class.java)
                .equalTo("id", key).findFirst()
            // An unmanaged DeviceInfo is created here; copyToRealmOrUpdate below inserts it, or
            // updates the existing row.
            if (info == null) {
                info = DeviceInfo().apply {
                    this.id = key
                }
            }
            info.setModelName(token)
            realm.copyToRealmOrUpdate(info)

            // Skipped when no user is loaded, so only the DeviceInfo row receives the token then.
            userId?.let { userId ->
                val user = realm.where(UserRealm::class.java)
                    .equalTo("id", userId).findFirst()
                if (user != null) {
                    user.refreshToken = token
                    realm.copyToRealmOrUpdate(user)
                }
            }
            realm.commitTransaction()
            this.refreshToken = token
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update refresh token")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Same create-or-update flow as updateRefreshToken, applied to the device-name field that init
     * reads back as account; the in-memory account is assigned only after the commit.
     */
    @SuppressLint("HardwareIds")
    fun updateRetainedAccount(account: String) {
        val context = AppHolder.app!!
        val key = AppUtils.getOrCreateUniqueUserKey(context)
        if (key.isEmpty()) {
            return
        }

        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            var info = realm.where(DeviceInfo::class.java)
                .equalTo("id", key).findFirst()
            if (info == null) {
                info = DeviceInfo().apply {
                    this.id = key
                }
            }
            info.setDeviceNameValue(account)
            realm.copyToRealmOrUpdate(info)

            realm.commitTransaction()
            this.account = account
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update retained account")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Upserts the UserRealm row for user.userId and then reloads the in-memory profile from it.
     * Input without userId or email is ignored. The row's refreshToken comes from this manager
     * rather than from the input, with an empty string as fallback. Gender falls back to the raw
     * value of UNKNOWN.
     */
    fun saveUser(user: UserMoshi) {
        val userId = user.userId ?: return
        val email = user.email ?: return
        val refreshToken = this.refreshToken ?: ""

        var realm: Realm? = null

        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            var newUser = realm.where(UserRealm::class.java)
                .equalTo("id", user.userId).findFirst()
            if (newUser == null) {
                newUser = UserRealm().apply {
                    this.userId = userId
                }
            }

            newUser.refreshToken = refreshToken
            newUser.email = email
            newUser.name = user.nickname
            newUser.username = user.lastName
            newUser.language = user.phone
            newUser.gender = user.gender?.rawValue ?: GenderEnum.UNKNOWN.rawValue
            newUser.birthday = user.birthday
            newUser.address = user.firstName
            newUser.region = user.email
            // icon is Base64 text decoded with NO_WRAP; a null icon clears the stored avatar, and
            // malformed text throws IllegalArgumentException, which the catch logs while finally
            // cancels the whole write.
            newUser.avatar = user.icon?.let { Base64.decode(it, Base64.NO_WRAP) }

            realm.copyToRealmOrUpdate(newUser)
            realm.commitTransaction()
            // Runs after the commit so the separate Realm it opens sees the new row; this call is
            // what updates the in-memory fields.
            loadUserFromDatabase(userId)
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update user database")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Updates the fields of one existing device record linked to the loaded user; it never creates
     * or links a record and leaves the cached devices list unchanged. Input that lacks
     * manufacturerId or modelId is ignored because both go to non-null setters.
     */
    fun updateDevice(device: DeviceMoshi) {
        this.userId ?: return
        if (device.manufacturerId == null || device.modelId == null) {
            return
        }

        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            val user = realm.where(UserRealm::class.java)
                .equalTo("id", this.userId).findFirst()
            // Returning inside the try still runs finally, which cancels the transaction begun
            // above.
            if (user == null) {
                return
            }

            val deviceRealm = user.devices.firstOrNull { it.deviceId == device.deviceId }
            if (deviceRealm == null) {
                return
            }

            deviceRealm.setDeviceName(device.deviceName)
            deviceRealm.setVersion(device.manufacturerId!!)
            deviceRealm.setSerialNumber(device.manufacturer)
            deviceRealm.setBatteryLevel(device.modelId!!)
            deviceRealm.setModel(device.model)
            deviceRealm.setOnline(device.activated ?: true)
            deviceRealm.setFirmware(device.hardwareVersion)
            deviceRealm.setAddress(device.softwareVersion)
            deviceRealm.setMapName(device.ownerId)
            deviceRealm.setMapId(device.ownerNickname)

            // A null properties map keeps the current config; otherwise the existing config, or a
            // new one, is filled from the map, saved and linked to the record.
            device.properties?.let {
                var deviceConfig = deviceRealm.config
                if (deviceConfig == null) {
                    deviceConfig = DeviceConfig()
                }
                deviceConfig.fromMap(it)
                realm.copyToRealmOrUpdate(deviceConfig)
                deviceRealm.config = deviceConfig
            }

            realm.copyToRealmOrUpdate(deviceRealm)
            realm.commitTransaction()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update user device")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Makes the loaded user's stored device list match the input by deviceId, then replaces the
     * cache. Example: stored A and B, input B and C: A is unlinked and deleted, B is updated, and
     * C is created and linked.
     */
    fun replaceDevices(devices: List<DeviceMoshi>) {
        val userId = this.userId ?: return

        var realm: Realm? = null

        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            realm.beginTransaction()

            val user = realm.where(UserRealm::class.java)
                .equalTo("id", userId).findFirst()
            if (user == null) {
                return
            }

            // Holds the ids of every input device, including those skipped below, so a stored
            // record whose input lacks manufacturerId or modelId is kept unchanged rather than
            // deleted.
            val deviceIds = devices.mapTo(arrayListOf()) { it.deviceId }
            val removeDevices = arrayListOf<DeviceRecord>()

            for (realmDevice in user.devices) {
                if (!deviceIds.contains(realmDevice.deviceId)) {
                    removeDevices.add(realmDevice)
                }
            }

            // Records are unlinked from the user before deleteFromRealm, while the objects are
            // still valid.
            user.devices.removeAll(removeDevices)
            for (d in removeDevices) {
                d.deleteFromRealm()
            }

            for (moshi in devices) {
                moshi.manufacturerId ?: continue
                moshi.modelId ?: continue

                // Looked up across all DeviceRecord rows by deviceId, not only among this user's
                // links, so an existing record is reused and attached.
                var deviceRealm = realm.where(DeviceRecord::class.java)
                    .equalTo("deviceId", moshi.deviceId)
                    .findFirst()
                if (deviceRealm == null) {
                    deviceRealm = DeviceRecord().apply {
                        this.deviceId = moshi.deviceId
                    }
                }

                deviceRealm.setDeviceName(moshi.deviceName)
                deviceRealm.setVersion(moshi.manufacturerId!!)
                deviceRealm.setSerialNumber(moshi.manufacturer)
                deviceRealm.setBatteryLevel(moshi.modelId!!)
                deviceRealm.setModel(moshi.model)
                deviceRealm.setOnline(moshi.activated ?: true)
                deviceRealm.setFirmware(moshi.hardwareVersion)
                deviceRealm.setAddress(moshi.softwareVersion)
                deviceRealm.setMapName(moshi.ownerId)
                deviceRealm.setMapId(moshi.ownerNickname)

                moshi.properties?.let {
                    var deviceConfig = deviceRealm.config
                    if (deviceConfig == null) {
                        deviceConfig = DeviceConfig()
                    }
                    deviceConfig.fromMap(it)
                    realm.copyToRealm(deviceConfig)
                    deviceRealm.config = deviceConfig
                }

                // The contains check keeps a record that is already linked from being added to the
                // user's list twice.
                if (!user.devices.contains(deviceRealm)) {
                    user.devices.add(deviceRealm)
                }
                realm.copyToRealmOrUpdate(deviceRealm)
            }

            realm.copyToRealmOrUpdate(user)
            realm.commitTransaction()

            // The cache takes the full input list, including devices skipped above for a missing
            // manufacturerId or modelId.
            this.devices = devices
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to update user devices")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Clears every in-memory field except account, nulls the token on this key's DeviceInfo row,
     * and then deletes all UserRealm and DeviceRecord rows in this region's Realm, not only the
     * current user's.
     */
    @SuppressLint("HardwareIds")
    fun reset() {
        this.userId = null
        this.email = null
        this.name = null
        this.address = null
        this.region = null
        this.username = null
        this.refreshToken = null
        this.devices = null
        this.language = null
        this.gender = GenderEnum.UNKNOWN
        this.birthday = "1990-01-01"
        this.migrated = false
        this.avatar = null
        this.pendingAvatar = null
        // Don't reset account. It has to be retained.

        val context = AppHolder.app!!
        val key = AppUtils.getOrCreateUniqueUserKey(context)
        var realm: Realm? = null
        try {
            realm = RealmProvider.instance.getRealm(realmConfig)
            val info = realm.where(DeviceInfo::class.java)
                .equalTo("id", key).findFirst()
            // The token is cleared in its own committed transaction, so if the deletions after it
            // fail, the token stays cleared while the rows remain.
            if (info != null) {
                realm.beginTransaction()
                info.setModelName(null)
                realm.copyToRealmOrUpdate(info)
                realm.commitTransaction()
            }
            realm.beginTransaction()
            realm.delete(UserRealm::class.java)
            realm.delete(DeviceRecord::class.java)
            realm.commitTransaction()
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to clear app configuration.")
        } finally {
            if (realm != null) {
                if (realm.isInTransaction) {
                    realm.cancelTransaction()
                }
                realm.close()
            }
        }
    }

    /**
     * Searches the cached list by deviceId; returns null when no list is loaded or no entry
     * matches, and never reads the database.
     */
    fun findDevice(deviceId: String): DeviceMoshi? {
        val list = this.devices ?: return null
        for (it in list) {
            if (it.deviceId == deviceId) {
                return it
            }
        }
        return null
    }

    /**
     * Changes memory only; clearRetainedAccount clears the value stored on the DeviceInfo row.
     */
    fun clearAccount() {
        this.account = null
    }

    /**
     * Drops the device from this user's cached device list (the stored records stay).
     */
    fun deviceIdRemoved(deviceId: String) {
        devices = devices?.filter { it.deviceId != deviceId }
    }

    /**
     * Initialized on first access, it builds both managers together, primary on
     * RealmRegion.LegacyRegion and secondary on RealmRegion.FrankfurtRegion, both sharing the same
     * listener reference from AppHolder.
     */
    private object InstanceHolder {
        val primary = UserManager(RealmRegion.LegacyRegion, AppHolder.callbackRef!!)
        val secondary =
            UserManager(RealmRegion.FrankfurtRegion, AppHolder.callbackRef!!)
    }

}
