/*
 * Checks which screen the start-up routine picks for each stored session. Each test runs a
 * StartRun against a CloudServer that setUp starts and tearDown stops, stores one Session value
 * and calls launch(). It then reads the returned intent's target class and, for the login screen,
 * its RELOGIN_PROMPT extra.
 */
package com.dorrinia.android.robohome.views.launch

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.cloud.CloudServer
import start.StartRun
import start.StartRun.Session

/** Where LaunchActivity's auto-login leads, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class LaunchDecisionTest {
    private lateinit var server: CloudServer

    @Before
    fun setUp() {
        server = CloudServer().start(0)
    }

    @After
    fun tearDown() {
        // Guarded so that a failure in setUp before server is assigned does not add a second error
        // from reading an uninitialized lateinit property.
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun withoutSessionOpensLoginWithoutPrompt() {
        val run = StartRun(server)
        run.storeSession(Session.NONE)
        val intent = run.launch()!!
        assertEquals(StartRun.LOGIN, intent.component!!.className)
        // The default passed is true, so this holds only when the intent carries the extra set to
        // false.
        assertEquals(false, intent.getBooleanExtra(StartRun.RELOGIN_PROMPT, true))
    }

    @Test
    fun acceptedSessionOpensDeviceCenter() {
        val run = StartRun(server)
        run.storeSession(Session.ACCEPTED)
        assertEquals(StartRun.DEVICE_CENTER, run.launch()!!.component!!.className)
    }

    @Test
    fun acceptedSessionOpensDeviceCenterWhenTheCloudAnswersBeforeTheAppListens() {
        val run = StartRun(server)
        run.storeSession(Session.ACCEPTED)
        // One io thread: the refresh request runs to its answer before the app subscribes to it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.single() }
        try {
            // Safe calls here make a null intent fail as an assertion mismatch instead of throwing
            // a NullPointerException.
            assertEquals(StartRun.DEVICE_CENTER, run.launch()?.component?.className)
        } finally {
            // Cleared in finally so the single-thread io scheduler never leaks into later tests,
            // even when the assertion fails.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    @Test
    fun refusedSessionOpensLoginWithPrompt() {
        val run = StartRun(server)
        run.storeSession(Session.REFUSED)
        val intent = run.launch()!!
        assertEquals(StartRun.LOGIN, intent.component!!.className)
        // The default is false, so this holds only when the extra is present and true.
        assertEquals(true, intent.getBooleanExtra(StartRun.RELOGIN_PROMPT, false))
    }
}
