/*
 * Opens Realm databases for each region, building one RealmConfiguration per region on first use
 * and reusing it afterwards. Each configuration uses schema version 6, runs migrate for older
 * files, compacts on launch, and is encrypted with a key derived from the per-user key when an
 * application context exists. getRealm is the entry point: it opens the Realm, and if that throws,
 * it deletes the region's file and opens it once more. The provider is a process-wide singleton
 * reached through instance.
 */
package app.data

import android.annotation.SuppressLint

import app.AppContext
import app.feedback.AppUtils
import app.region.RealmRegion

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File
import java.util.Date

class RealmProvider private constructor() {
    private object InstanceHolder {
        private var instance = RealmProvider()
        fun getInstance() = instance
    }

    companion object {
        private val lazyInstance = lazy {
            InstanceHolder.getInstance()
        }

        /**
         * The lazy delegate uses its default synchronized mode, so every caller gets the same
         * provider.
         */
        val instance get() = lazyInstance.value
    }

    /**
     * Cached configurations. serverConfig belongs to LegacyRegion and defaultConfig to
     * FrankfurtRegion; each stays null until the first openRealm for that region.
     */
    private var defaultConfig: RealmConfiguration? = null
    private var serverConfig: RealmConfiguration? = null

    @SuppressLint("HardwareIds")
    private fun openRealm(server: RealmRegion): Realm {
        var config =
            when (server) {
                is RealmRegion.LegacyRegion -> {
                    serverConfig
                }
                is RealmRegion.FrankfurtRegion -> {
                    defaultConfig
                }
            }

        // The configuration is built only once per region, so later calls skip key generation and
        // the builder.
        if (config == null) {
            val app = AppContext.application
            // Without an application there is no user key; the builder then gets no encryptionKey,
            // and that unencrypted configuration is cached.
            val userKey = if (app != null) AppUtils.getOrCreateUniqueUserKey(app) else null
            val configBuilder = RealmConfiguration.Builder()
                .schemaVersion(6).name(server.realm)
                .migration(this::migrate)
            userKey?.run {
                val keyBytes = buildEncryptionKey(this)
                configBuilder.encryptionKey(keyBytes)
            }
            // compactOnLaunch with no arguments lets Realm decide, on each first open, whether
            // shrinking the file is worth it.
            val realmConfig = configBuilder.compactOnLaunch().build()
            when (server) {
                is RealmRegion.LegacyRegion -> {
                    serverConfig = realmConfig
                }
                is RealmRegion.FrankfurtRegion -> {
                    defaultConfig = realmConfig
                }
            }
            config = realmConfig
        }
        // config cannot be null here, because the branch above assigns it whenever the cache was
        // empty.
        return Realm.getInstance(config!!)
    }

    /**
     * Resolves server.realm inside the directory of Realm's default configuration. It does nothing
     * when there is no default configuration or the file is absent.
     */
    private fun deleteRealmFile(server: RealmRegion) {
        val configuration = Realm.getDefaultConfiguration()
        val file = configuration?.realmDirectory?.let {
            File(it, server.realm)
        }
        if (file?.exists() == true) {
            file.delete()
        }
    }

    // The key is always 64 bytes: the formatted text is cut off or zero-padded to that length.
    private fun buildEncryptionKey(userKey: String): ByteArray {
        val length = 64
        val keyBytes = ByteArray(64)
        // The fixed prefix is 31 ASCII bytes, so the user key fills the rest. For example, a
        // 10-character ASCII key gives 41 copied bytes and 23 zero bytes, while any key of 33 or
        // more bytes is cut off at 64.
        val key = String.format("com.example.android.vacuumhome_%s", userKey)
        var j = 0
        val from = 0
        val to = key.toByteArray(Charsets.UTF_8)
        for (i in from until to.size) {
            keyBytes[j++] = to[i]
            // The check comes after the copy, so the loop stops exactly when the 64th byte has
            // been written.
            if (j >= length) {
                break
            }
        }
        for (i in j until length) {
            keyBytes[i] = 0
        }
        return keyBytes
    }

    public fun getRealm(server: RealmRegion): Realm {
        // Any exception on the first open, such as a failed migration or a key mismatch, leads to
        // the stored file being deleted. Its data is lost, and a second failure propagates to the
        // caller.
        return try {
            openRealm(server)
        } catch (ex: Exception) {
            deleteRealmFile(server)
            openRealm(server)
        }
    }

    /**
     * The steps are chained: each block raises oldVersion by one so the next block matches. A
     * version-2 file runs all four blocks and ends at 6, and a version-4 file runs only the last
     * two. newVersion is not read, and a file below version 2 matches no block.
     */
    private fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var oldVersion = oldVersion

        var schema = realm.schema
        if (oldVersion == 2L) {
            val deviceProperties = schema.create("DevicePropertiesRealm")
            deviceProperties.addField("rplidar", String::class.java)
                .addField("color", String::class.java)
                .addField("assembly", String::class.java)
                .addField("slamwareCore", String::class.java)
                .addField("motherboard", String::class.java)
            val colorIcons = schema.create("SDPColorIconRealm")
            colorIcons.addField("color", String::class.java)
                .addField("icon", ByteArray::class.java)
                .addField("iconHash", String::class.java, FieldAttribute.PRIMARY_KEY)
            val deviceRealm = schema.get("DeviceRealm")
            // If DeviceRealm is not in the schema, the link is skipped but DevicePropertiesRealm
            // is still created.
            deviceRealm?.addRealmObjectField("properties", deviceProperties)
            val sdpModelRealm = schema.get("SDPModelRealm")
            sdpModelRealm?.addRealmListField("colorIcons", colorIcons)
            oldVersion++
        }
        if (oldVersion == 3L) {
            val personalisedConfig = schema.create("UserPersonalisationConfigurationRealm")
            personalisedConfig.addField("deviceIcon", ByteArray::class.java)
                .addField("chargingIcon", ByteArray::class.java)
            val userRealm = schema.get("UserRealm")
            userRealm?.addRealmObjectField("personalisedConfig", personalisedConfig)
            oldVersion++
        }
        if (oldVersion == 4L) {
            val adRegionConfig = schema.create("AdRegionConfigRealm")
            // REQUIRED makes these String fields non-nullable, while the fields without it accept
            // null.
            adRegionConfig.addField("country", String::class.java, FieldAttribute.REQUIRED)
                .addField("file", ByteArray::class.java)
                .addField("hash", String::class.java)
                .addField("fileName", String::class.java, FieldAttribute.REQUIRED)
                .addField("link", String::class.java)
            val adConfig = schema.create("AdConfigurationRealm")
            adConfig.addField("type", String::class.java, FieldAttribute.REQUIRED)
                .addField("fileType", String::class.java, FieldAttribute.REQUIRED)
                .addField("startTime", Date::class.java, FieldAttribute.REQUIRED)
                .addField("expireTime", Date::class.java, FieldAttribute.REQUIRED)
                .addRealmListField("region", adRegionConfig)
            val appConfig = schema.get("AppConfigurationRealm")
            appConfig?.addField("adConfigHash", String::class.java)
            oldVersion++
        }
        if (oldVersion == 5L) {
            val appConfig = schema.get("AppConfigurationRealm")
            appConfig?.addField("account", String::class.java)
            appConfig?.addField("userPwd", String::class.java)
            val userRealm = schema.get("UserRealm")
            // Boolean::class.java is the primitive boolean type, so Realm adds isMigrated as a
            // non-nullable field.
            userRealm?.addField("isMigrated", Boolean::class.java)
            val deviceRealm = schema.get("DeviceRealm")
            deviceRealm?.addField("isMigrated", Boolean::class.java)
            val devicePropertiesRealm = schema.get("DevicePropertiesRealm")
            devicePropertiesRealm?.addField("mapId1", String::class.java)
            devicePropertiesRealm?.addField("mapName1", String::class.java)
            devicePropertiesRealm?.addField("mapId2", String::class.java)
            devicePropertiesRealm?.addField("mapName2", String::class.java)
            devicePropertiesRealm?.addField("mapId3", String::class.java)
            devicePropertiesRealm?.addField("mapName3", String::class.java)
            devicePropertiesRealm?.addField("mapId4", String::class.java)
            devicePropertiesRealm?.addField("mapName4", String::class.java)
            devicePropertiesRealm?.addField("mapId5", String::class.java)
            devicePropertiesRealm?.addField("mapName5", String::class.java)
            devicePropertiesRealm?.addField("mapId6", String::class.java)
            devicePropertiesRealm?.addField("mapName6", String::class.java)
            devicePropertiesRealm?.addField("googleHomeCurrentUserId", String::class.java)
            devicePropertiesRealm?.addField("googleHomePreviousUserId", String::class.java)
            devicePropertiesRealm?.addField("alexaRefreshToken", String::class.java)
            devicePropertiesRealm?.addField("preferredEndpoint", String::class.java)
            devicePropertiesRealm?.addField("deviceTimezone", String::class.java)
            oldVersion++
        }
    }
}
