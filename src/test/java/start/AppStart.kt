package start

import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.cloud.CloudServer

/**
 * The start command (README, "Start"): starts the cloud stand-in, launches the app from
 * LaunchActivity in Robolectric, waits for the auto-login and prints the screen it reaches.
 * Not part of the normal test run; run it with
 *   mvn -B -o -q test -Dtest=start.AppStart [-Dstart.session=none|accepted|refused]
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val session = StartRun.Session.valueOf((System.getProperty("start.session") ?: "none").uppercase())
        // The app logs every request's headers (OkHttp, java.util.logging); the screen is what is printed here.
        java.util.logging.Logger.getLogger("").level = java.util.logging.Level.WARNING
        val server = CloudServer().start(0)
        try {
            val run = StartRun(server)
            println("cloud stand-in: ${server.baseUrl}")
            println("session: ${session.name.lowercase()}")
            if (StartRun.activityClass(StartRun.LAUNCH) == null) {
                println("LaunchActivity is not part of the build yet (build/excluded.txt)")
            }
            assumeTrue(StartRun.activityClass(StartRun.LAUNCH) != null)
            run.storeSession(session)
            val reached = run.launch()
            if (reached == null) {
                println("the app opened no screen within 20 s")
            } else {
                run.describe(reached).forEach { println(it) }
            }
        } finally {
            server.stop()
        }
    }
}
