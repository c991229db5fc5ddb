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

        fun getInstance() = lazyInstance.value
    }

    private var defaultConfig: RealmConfiguration? = null
    private var serverConfig: RealmConfiguration? = null

    @SuppressLint("HardwareIds")
    private fun openRealm(server: RealmRegion): Realm {
        // Each region keeps its own configuration, built on first use and reused on later calls.
        var config =
            when (server) {
                is RealmRegion.LegacyRegion -> {
                    serverConfig
                }
                is RealmRegion.FrankfurtRegion -> {
                    defaultConfig
                }
            }

        if (config == null) {
            val app = AppContext.instance.getApplication()
            // Without an application no user key exists, so buildEncryptionKey is skipped and no
            // key bytes reach the builder.
            val userKey = if (app != null) AppUtils.getOrCreateUniqueUserKey(app) else null
            val configBuilder = RealmConfiguration.Builder()
                .h(6).g(server.getRealm())
                .f(this::migrate)
            userKey?.run {
                val keyBytes = buildEncryptionKey(this)
                configBuilder.d(keyBytes)
            }
            val realmConfig = configBuilder.b().a()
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
        // config is non-null here, either taken from the cache or assigned just above.
        return Realm.getInstance(config!!)
    }

    private fun deleteRealmFile(server: RealmRegion) {
        val configuration = Realm.m1()
        // When the configuration or its directory is null, or the file is missing, nothing is
        // deleted.
        val file = configuration?.m()?.let {
            File(it, server.getRealm())
        }
        if (file?.exists() == true) {
            file.delete()
        }
    }

    // The key is always 64 bytes: the formatted text is cut off or zero-padded to that length.
    private fun buildEncryptionKey(userKey: String): ByteArray {
        // Example: a formatted text of 40 UTF-8 bytes fills bytes 0..39 and leaves 40..63 at zero.
        val length = 64
        val keyBytes = ByteArray(64)
        val key = String.format("com.example.android.vacuumhome_%s", userKey)
        var j = 0
        val from = 0
        val to = key.toByteArray(Charsets.UTF_8)
        for (i in from until to.size) {
            keyBytes[j++] = to[i]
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
        // Any Exception on open deletes this region's realm file, losing its local data, and opens
        // once more; a second failure reaches the caller.
        return try {
            openRealm(server)
        } catch (ex: Exception) {
            deleteRealmFile(server)
            openRealm(server)
        }
    }

    /**
     * Steps run in order and each one increments oldVersion, so a realm at version 2 passes
     * through every later step in one call and ends at 6. Versions below 2 match no step.
     */
    private fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var oldVersion = oldVersion

        var schema = realm.W()
        if (oldVersion == 2L) {
            val deviceProperties = schema.c("DevicePropertiesRealm")
            deviceProperties.a("rplidar", String::class.java)
                .a("color", String::class.java)
                .a("assembly", String::class.java)
                .a("slamwareCore", String::class.java)
                .a("motherboard", String::class.java)
            val colorIcons = schema.c("SDPColorIconRealm")
            colorIcons.a("color", String::class.java)
                .a("icon", ByteArray::class.java)
                .a("iconHash", String::class.java, FieldAttribute.PRIMARY_KEY)
            val deviceRealm = schema.e("DeviceRealm")
            // ?. skips the link when the class is absent from the schema.
            deviceRealm?.c("properties", deviceProperties)
            val sdpModelRealm = schema.e("SDPModelRealm")
            sdpModelRealm?.b("colorIcons", colorIcons)
            oldVersion++
        }
        if (oldVersion == 3L) {
            val personalisedConfig = schema.c("UserPersonalisationConfigurationRealm")
            personalisedConfig.a("deviceIcon", ByteArray::class.java)
                .a("chargingIcon", ByteArray::class.java)
            val userRealm = schema.e("UserRealm")
            userRealm?.c("personalisedConfig", personalisedConfig)
            oldVersion++
        }
        if (oldVersion == 4L) {
            val adRegionConfig = schema.c("AdRegionConfigRealm")
            adRegionConfig.a("country", String::class.java, FieldAttribute.REQUIRED)
                .a("file", ByteArray::class.java)
                .a("hash", String::class.java)
                .a("fileName", String::class.java, FieldAttribute.REQUIRED)
                .a("link", String::class.java)
            val adConfig = schema.c("AdConfigurationRealm")
            adConfig.a("type", String::class.java, FieldAttribute.REQUIRED)
                .a("fileType", String::class.java, FieldAttribute.REQUIRED)
                .a("startTime", Date::class.java, FieldAttribute.REQUIRED)
                .a("expireTime", Date::class.java, FieldAttribute.REQUIRED)
                .b("region", adRegionConfig)
            val appConfig = schema.e("AppConfigurationRealm")
            appConfig?.a("adConfigHash", String::class.java)
            oldVersion++
        }
        if (oldVersion == 5L) {
            val appConfig = schema.e("AppConfigurationRealm")
            appConfig?.a("account", String::class.java)
            appConfig?.a("userPwd", String::class.java)
            val userRealm = schema.e("UserRealm")
            userRealm?.a("isMigrated", Boolean::class.java)
            val deviceRealm = schema.e("DeviceRealm")
            deviceRealm?.a("isMigrated", Boolean::class.java)
            val devicePropertiesRealm = schema.e("DevicePropertiesRealm")
            devicePropertiesRealm?.a("mapId1", String::class.java)
            devicePropertiesRealm?.a("mapName1", String::class.java)
            devicePropertiesRealm?.a("mapId2", String::class.java)
            devicePropertiesRealm?.a("mapName2", String::class.java)
            devicePropertiesRealm?.a("mapId3", String::class.java)
            devicePropertiesRealm?.a("mapName3", String::class.java)
            devicePropertiesRealm?.a("mapId4", String::class.java)
            devicePropertiesRealm?.a("mapName4", String::class.java)
            devicePropertiesRealm?.a("mapId5", String::class.java)
            devicePropertiesRealm?.a("mapName5", String::class.java)
            devicePropertiesRealm?.a("mapId6", String::class.java)
            devicePropertiesRealm?.a("mapName6", String::class.java)
            devicePropertiesRealm?.a("googleHomeCurrentUserId", String::class.java)
            devicePropertiesRealm?.a("googleHomePreviousUserId", String::class.java)
            devicePropertiesRealm?.a("alexaRefreshToken", String::class.java)
            devicePropertiesRealm?.a("preferredEndpoint", String::class.java)
            devicePropertiesRealm?.a("deviceTimezone", String::class.java)
            oldVersion++
        }
    }
}
