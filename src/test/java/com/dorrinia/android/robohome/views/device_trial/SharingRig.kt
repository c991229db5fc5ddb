package com.dorrinia.android.robohome.views.device_trial

import android.app.Activity
import android.os.Looper
import app.cloud.CloudClient
import app.config.DefaultAppInitializer
import app.state.UserManager
import com.dorrinia.android.robohome.views.AppDriver
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import standin.cloud.CloudServer
import java.time.Duration
import java.util.UUID

/**
 * Two accounts on the cloud stand-in: an owner with one robot (a GEN_TWO vacuum of the build's
 * vendor) and a friend without devices. signIn makes one of them the app's signed-in user.
 */
class SharingRig {
    val cloud: CloudServer = CloudServer().start(0)
    val deviceId: String = UUID.randomUUID().toString()
    val ownerId: String
    val friendId: String

    init {
        System.setProperty("robohome.cloud", cloud.baseUrl)
        DefaultAppInitializer.initialize()
        synchronized(cloud.state) {
            val owner = cloud.state.users.create(mapOf("account" to OWNER, "email" to OWNER, "password" to PASSWORD, "display_name" to "Olive"), true)
            val friend = cloud.state.users.create(mapOf("account" to FRIEND, "email" to FRIEND, "password" to PASSWORD, "display_name" to "Fred"), true)
            ownerId = owner["user_id"] as String
            friendId = friend["user_id"] as String
            cloud.state.devices.add(deviceId, ownerId, mapOf("device_name" to "Robo", "manufacturer" to "Tesla",
                "manufacturer_id" to 0x5445, "model" to "iQ600", "model_id" to 0x200))
        }
    }

    /** Signs the account in on both cloud instances and stores it as the login screen does. */
    fun signIn(account: String) {
        CloudClient.getInstance().login(account, PASSWORD).blockingGet()
        val tokens = CloudClient.getEuInstance().login(account, PASSWORD).blockingGet()
        UserManager.secondaryUser.updateRefreshToken(tokens.refreshToken!!)
        UserManager.secondaryUser.updateRetainedAccount(account)
        UserManager.secondaryUser.saveUser(CloudClient.getEuInstance().getCurrentUser().blockingGet())
    }

    /**
     * The app freshly installed on another phone and signed in from its start as [account]; the
     * device list it opens.
     */
    fun signInFromStart(account: String): Activity {
        AppDriver.freshInstall(AppDriver.LAUNCH, AppDriver.LOGIN, AppDriver.DEVICE_CENTER)
        System.setProperty("robohome.cloud", cloud.baseUrl)
        return AppDriver.signIn(account, PASSWORD)
    }

    fun stop() = cloud.stop()

    companion object {
        const val OWNER = "owner@example.com"
        const val FRIEND = "friend@example.com"
        const val PASSWORD = "secret-1"

        /** Runs the main looper until the condition holds (10 s at most). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition() && System.currentTimeMillis() < end) {
                // Also moves the clock on, so the screens' layout frames come.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }
            assertTrue(condition())
        }
    }
}
