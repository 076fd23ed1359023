/*
 * Checks the module's entry class against SystemServerHost and a live VectorDaemon. The tests
 * cover which builds get hooks, and show that vectord's registrations go through one
 * VectorReceiverRelay while other registrations pass untouched. They also check that closing the
 * relay, by unregistering or by the daemon's death, finishes the broadcast it was handed, and when
 * a hot reload is accepted. Each test gets a new host and daemon process, and the daemon is killed
 * afterwards.
 */
package net.renvezo.vectorbroadcastguard

import android.content.IIntentReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.android.server.SystemServerHost
import com.android.server.field
import io.github.libxposed.api.XposedModuleInterface.HotReloadedParam
import io.github.libxposed.api.XposedModuleInterface.HotReloadingParam
import io.github.libxposed.api.XposedModuleInterface.SystemServerStartingParam
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog
import vectord.VectorDaemon

@RunWith(RobolectricTestRunner::class)
class HookEntryTest {
    private lateinit var server: SystemServerHost
    private lateinit var vectord: VectorDaemon

    @Before
    fun setUp() {
        // This display gets both hooks, while the display in the unsupported-build test gets none.
        server = SystemServerHost("CP2A.260605.016.S948QOPU1BZJC")
        vectord = VectorDaemon()
    }

    @After
    fun tearDown() = vectord.kill()

    @Test
    fun startHooksBothMethodsOnASupportedBuild() {
        assertEquals(2, server.startModule().hookHandles.size)
        assertTrue(logged("Vector receiver lifecycle hook ready build=4"))
    }

    @Test
    fun startHooksNothingOnAnUnsupportedBuild() {
        assertTrue(SystemServerHost("CP2A.260605.016.S948QOPU1BZI8").startModule().hookHandles.isEmpty())
        assertFalse(logged("Vector receiver lifecycle hook ready build=4"))
    }

    @Test
    fun startWithoutBroadcastControllerIsLoggedAndLeavesNoHook() {
        val module = server.newModule()
        // Hides only BroadcastController from the module's lookup, so installing fails with
        // ClassNotFoundException; the module must log that and keep no handle.
        val withoutController = object : ClassLoader(server.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.endsWith(".BroadcastController")) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        module.onSystemServerStarting(SystemServerStartingParam(withoutController))
        assertTrue(module.hookHandles.isEmpty())
        assertTrue(logged("Could not install the receiver lifecycle hook"))
    }

    @Test
    fun vectordRegistrationsReachTheControllerThroughOneRelay() {
        server.startModule()
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter("other")) }
        // single() fails unless both registrations landed under one binder key, the relay's, so
        // one ReceiverList holds both filters.
        val list = server.registeredReceivers.values.single()
        assertTrue(list.field("receiver") is VectorReceiverRelay)
        assertEquals(2, list.size)
    }

    @Test
    fun otherCallersPackagesAndLocalReceiversPassThroughUnchanged() {
        server.startModule()
        val filter = IntentFilter(ACTION)
        // Each of the next four registrations misses one condition for the relay: an app uid, the
        // system server's own pid, a caller package other than android, or a local receiver. The
        // first three stay under vectord.receiver itself.
        ShadowBinder.setCallingUid(10001)
        ShadowBinder.setCallingPid(vectord.pid)
        server.registerReceiver(vectord.receiver, filter)
        ShadowBinder.setCallingUid(1000)
        ShadowBinder.setCallingPid(ProcessHandle.current().pid().toInt())
        server.registerReceiver(vectord.receiver, filter)
        vectord.call { server.registerReceiver(vectord.receiver, filter, callerPackage = "com.android.shell") }
        val local = localReceiver()
        vectord.call { server.registerReceiver(local, filter) }
        assertEquals(3, server.registeredReceivers.getValue(vectord.receiver).size)
        // mRegisteredReceivers is a LinkedHashMap, so this list is in registration order, and it
        // holds no relay.
        assertEquals(listOf(vectord.receiver, local), server.registeredReceivers.values.map { it.field("receiver") })
    }

    @Test
    fun aRegistrationThatThrowsIsRethrownAndItsRelayCleanedUp() {
        val module = server.startModule()
        // A null filter makes the stub's BroadcastFilter copy throw. The module must pass the same
        // NullPointerException on and then drop the relay it made, which onHotReloading returning
        // true confirms.
        assertThrows(NullPointerException::class.java) { vectord.call { server.registerReceiver(vectord.receiver, null) } }
        server.drainBackgroundThread()
        assertTrue(server.registeredReceivers.isEmpty())
        assertTrue(module.onHotReloading(HotReloadingParam()))
    }

    @Test
    fun aBroadcastReachesVectordUnchanged() {
        server.startModule()
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        val intent = Intent(ACTION)
        val extras = Bundle()
        server.sendBroadcast(intent, 3, "data", extras)
        server.drainBackgroundThread()
        // Expects the same intent and extras objects, result code 3, the data, ordered true as the
        // stub always sends, not sticky, and user 0.
        assertEquals(listOf(intent, 3, "data", extras, true, false, 0), vectord.receiver.received.single())
    }

    @Test
    fun unregisteringClosesTheRelayAndFinishesItsScheduledBroadcast() =
        closingFinishesTheScheduledBroadcast { vectord.call { server.unregisterReceiver(vectord.receiver) } }

    @Test
    fun vectordDyingClosesTheRelayAndFinishesItsScheduledBroadcast() = closingFinishesTheScheduledBroadcast { vectord.kill() }

    private fun closingFinishesTheScheduledBroadcast(close: () -> Unit) {
        val module = server.startModule()
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        val record = server.sendBroadcast(Intent(ACTION), 7, "so far", null)
        server.drainBackgroundThread()
        // Scheduled means vectord was handed the broadcast and has not answered.
        assertEquals(SCHEDULED, delivery(record)[0])
        close()
        server.drainBackgroundThread()
        assertTrue(server.registeredReceivers.isEmpty())
        // Delivered, with the result values the broadcast carried when it reached the relay: 7 and
        // "so far".
        assertEquals(listOf(DELIVERED, 7, "so far"), listOf(delivery(record)[0], record.field("resultCode"), record.field("resultData")))
        assertTrue(module.onHotReloading(HotReloadingParam()))
    }

    @Test
    fun cleanUpLeavesAnotherReceiversBroadcastAloneAndALaterDeliveryToTheClosedRelayIsFinished() {
        server.startModule()
        // Registered first, so the local receiver takes slot 0 and vectord's relay takes slot 1;
        // the ordered send schedules only slot 0.
        server.registerReceiver(localReceiver(), IntentFilter(ACTION))
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        val record = server.sendBroadcast(Intent(ACTION))
        vectord.call { server.unregisterReceiver(vectord.receiver) }
        server.drainBackgroundThread()
        // The relay's cleanup must leave slot 0 alone, since it belongs to another receiver.
        assertEquals(listOf(SCHEDULED, 0), delivery(record).toList())
        // The local answer marks slot 0 delivered, and the stub schedules slot 1 to the relay's
        // filter, which stays in the record after unregistering; the closed relay finishes it
        // without reaching vectord.
        server.finishReceiver(5, "local", null)
        server.drainBackgroundThread()
        assertEquals(listOf(DELIVERED, DELIVERED), delivery(record).toList())
        assertTrue(vectord.receiver.received.isEmpty())
    }

    @Test
    fun cleanUpLeavesABroadcastWhoseSlotIsNotScheduledAlone() {
        server.startModule()
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        val record = server.sendBroadcast(Intent(ACTION))
        // A slot that is not scheduled must be left as it is when the relay closes.
        delivery(record)[0] = DEFERRED
        vectord.call { server.unregisterReceiver(vectord.receiver) }
        server.drainBackgroundThread()
        assertEquals(DEFERRED, delivery(record)[0])
    }

    /**
     * IIntentReceiver.Stub is a local binder; the pass-through test shows such receivers are not
     * wrapped.
     */
    private fun localReceiver() = object : IIntentReceiver.Stub() {
        override fun performReceive(intent: Intent, code: Int, data: String?, extras: Bundle?, ordered: Boolean, sticky: Boolean, user: Int) {}
    }

    @Test
    fun hotReloadMovesTheHooksToTheNewInstance() {
        val old = server.startModule()
        val new = server.hotReload(old)!!
        assertTrue(logged("ONEUI_MODS_HOT_RELOAD"))
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        assertTrue(server.registeredReceivers.values.single().field("receiver") is VectorReceiverRelay)
        // onHotReloading returns false while an instance tracks a relay, so the new instance
        // received the hooks and the old one tracks nothing.
        assertFalse(new.onHotReloading(HotReloadingParam()))
        assertTrue(old.onHotReloading(HotReloadingParam()))
    }

    @Test
    fun hotReloadIsRefusedWhenNothingWasInstalledOrWhileARelayIsTracked() {
        assertFalse(server.newModule().onHotReloading(HotReloadingParam()))
        val module = server.startModule()
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        assertEquals(null, server.hotReload(module))
    }

    @Test
    fun hotReloadedOutsideTheSystemServerChangesNothing() {
        val old = server.startModule()
        val new = server.newModule()
        // Outside the system server the new instance ignores the old handles, so the old instance
        // keeps the hooks and goes on to track the relay.
        new.onHotReloaded(HotReloadedParam(false, server.classLoader, old.hookHandles.toList()))
        assertTrue(new.hookHandles.isEmpty())
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        assertFalse(old.onHotReloading(HotReloadingParam()))
    }

    private fun delivery(record: Any) = record.field("delivery") as IntArray

    private fun logged(message: String) = ShadowLog.getLogsForTag("VectorBroadcastGuard").any { it.msg.startsWith(message) }

    private companion object {
        const val ACTION = "vectord.action.PING"
        /**
         * 4 and 1 match the stub queue's scheduled and delivered values; the stub never sets 6
         * itself.
         */
        const val SCHEDULED = 4
        const val DELIVERED = 1
        const val DEFERRED = 6
    }
}
