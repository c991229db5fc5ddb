package start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.cloud.CloudClient
import app.config.DefaultAppInitializer
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.UserMoshi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.cloud.CloudServer

/**
 * One start of the app in Robolectric against the cloud stand-in: the session stored beforehand
 * (none, one the stand-in accepts, or one it refuses), the launch from LaunchActivity, and the
 * screen the auto-login leads to.
 */
class StartRun(private val server: CloudServer) {

    enum class Session { NONE, ACCEPTED, REFUSED }

    init {
        System.setProperty("robohome.cloud", server.baseUrl)
    }

    /**
     * Registers an account and logs in through the stand-in, then stores the session as the login
     * screen does (refresh token, account and profile of the secondary user). For REFUSED the
     * stand-in then ends every grant of the account, so the stored refresh token is unknown to it.
     */
    fun storeSession(session: Session, account: String = "start@example.com", password: String = "secret-1") {
        DefaultAppInitializer.initialize()
        UserManager.secondaryUser.reset()
        UserManager.primaryUser.reset()
        if (session == Session.NONE) return
        val cloud = CloudClient.getEuInstance()
        cloud.registerUser(UserMoshi(account = account, password = password, email = account,
            roles = listOf("USER"), type = "CUSTOMER"), null, true).blockingGet()
        val tokens = cloud.login(account, password).blockingGet()
        UserManager.secondaryUser.updateRefreshToken(tokens.refreshToken!!)
        UserManager.secondaryUser.updateRetainedAccount(account)
        UserManager.secondaryUser.saveUser(cloud.getCurrentUser().blockingGet())
        if (session == Session.REFUSED) {
            server.state.tokens.revokeUser(server.state.users.findByAccount(account)!!["user_id"] as String)
        }
    }

    /** Launches LaunchActivity and waits (up to 20 s) for the screen it starts; null if none. */
    fun launch(): Intent? {
        val launcher = Robolectric.buildActivity(activityClass(LAUNCH)!!).setup().get()
        val end = System.currentTimeMillis() + 20_000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(launcher).nextStartedActivity
            if (started == null) Thread.sleep(20)
        }
        return started
    }

    /** Opens the screen of the intent and lists it: activity class, then each visible text. */
    fun describe(intent: Intent): List<String> {
        val name = intent.component!!.className
        val lines = arrayListOf("activity: $name")
        intent.extras?.keySet()?.sorted()?.forEach { lines.add("extra: $it = ${intent.extras!!.get(it)}") }
        val cls = activityClass(name)
        if (cls == null) {
            lines.add("(this screen is not part of the build yet)")
            return lines
        }
        val screen = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        collectTexts(screen.window.decorView, lines)
        ShadowToast.getTextOfLatestToast()?.let { lines.add("toast: $it") }
        return lines
    }

    private fun collectTexts(view: View, lines: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) lines.add("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), lines)
    }

    companion object {
        const val LAUNCH = "com.dorrinia.android.robohome.views.launch.LaunchActivity"
        const val LOGIN = "com.dorrinia.android.robohome.views.login.LoginActivity"
        const val DEVICE_CENTER = "com.dorrinia.android.robohome.views.center.DeviceCenterActivity"
        const val RELOGIN_PROMPT = "com.dorrinia.android.robohome.intent.login_activity.show_relogin_prompt"

        /** The compiled activity class, or null while its source is still out of the build. */
        @Suppress("UNCHECKED_CAST")
        fun activityClass(name: String): Class<out Activity>? = try {
            Class.forName(name) as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            null
        }
    }
}
