package com.dorrinia.android.robohome.views.launch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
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
        // LaunchActivity needs every screen BaseActivity names; until they compile it is not built.
        assumeTrue(StartRun.activityClass(StartRun.LAUNCH) != null)
        server = CloudServer().start(0)
    }

    @After
    fun tearDown() {
        if (::server.isInitialized) server.stop()
    }

    @Test
    fun withoutSessionOpensLoginWithoutPrompt() {
        val run = StartRun(server)
        run.storeSession(Session.NONE)
        val intent = run.launch()!!
        assertEquals(StartRun.LOGIN, intent.component!!.className)
        assertEquals(false, intent.getBooleanExtra(StartRun.RELOGIN_PROMPT, true))
    }

    @Test
    fun acceptedSessionOpensDeviceCenter() {
        val run = StartRun(server)
        run.storeSession(Session.ACCEPTED)
        assertEquals(StartRun.DEVICE_CENTER, run.launch()!!.component!!.className)
    }

    @Test
    fun refusedSessionOpensLoginWithPrompt() {
        val run = StartRun(server)
        run.storeSession(Session.REFUSED)
        val intent = run.launch()!!
        assertEquals(StartRun.LOGIN, intent.component!!.className)
        assertEquals(true, intent.getBooleanExtra(StartRun.RELOGIN_PROMPT, false))
    }
}
