/*
 * Tests the process-wide ShortcutRegistry, which keeps pending actions registered as
 * "deviceId:OPERATION" and hands each one out once to its device. Each test uses a fresh random
 * UUID, so entries that other tests left in the singleton do not match.
 */
package app.shortcut

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID
import java.util.concurrent.TimeUnit

class ShortcutRegistryTest {
    /**
     * Set when the test instance is built, before any register call, so a timer the registry runs
     * on RxJava's computation scheduler follows this virtual clock instead of real time.
     */
    private val clock = TestScheduler().also { s -> RxJavaPlugins.setComputationSchedulerHandler { s } }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun aRegisteredActionIsTakenOnceByItsDevice() {
        val device = UUID.randomUUID().toString()
        ShortcutRegistry.register("$device:PAUSE")

        assertNull(ShortcutRegistry.takeByDevice(UUID.randomUUID().toString()))
        assertTrue(ShortcutRegistry.hasPending(device))
        val action = ShortcutRegistry.takeByDevice(device)
        assertEquals(ShortcutOperation.PAUSE, action?.operation)
        assertEquals(device, action?.deviceId)
        assertNull(ShortcutRegistry.takeByDevice(device))
    }

    @Test
    fun idsThatDoNotParseAreNotRegistered() {
        val device = UUID.randomUUID().toString()
        // Operation names must match in case; below, an unknown name, a shortened id and an id
        // with no operation are rejected too.
        ShortcutRegistry.register("$device:start")
        ShortcutRegistry.register("$device:JUMP")
        ShortcutRegistry.register("${device.drop(1)}:START")
        ShortcutRegistry.register(device)
        assertFalse(ShortcutRegistry.hasPending(device))
        assertFalse(ShortcutRegistry.hasPending(device.drop(1)))
    }

    @Test
    fun aPendingActionIsForgottenAfterThirtySeconds() {
        val device = UUID.randomUUID().toString()
        ShortcutRegistry.register("$device:START")
        // Just short of thirty seconds the action is still pending.
        clock.advanceTimeBy(29, TimeUnit.SECONDS)
        assertTrue(ShortcutRegistry.hasPending(device))
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        assertNull(ShortcutRegistry.takeByDevice(device))
    }
}
