/*
 * Runs the module through a numbered start and prints each step beside the module's own log lines.
 * SystemServerHost plays the system server and the framework, and VectorDaemon plays a live daemon
 * process. The steps register, send, answer, unregister and hot-reload in the printed order. Each
 * printed broadcast state is read only after drainBackgroundThread has run what the module posted.
 */
package example

import android.content.Intent
import android.content.IntentFilter
import com.android.server.SystemServerHost
import com.android.server.field
import io.github.libxposed.api.XposedModuleInterface.HotReloadingParam
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import vectord.VectorDaemon

/**
 * The start: the Xposed framework's and the system server's part, printing each step with the
 * module's log lines. Run it with `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Robolectric's Log output goes to standard output, so the module's lines appear between
        // the numbered steps.
        ShadowLog.stream = System.out
        println("1. Emulating the supported device: SDK 37, build $BUILD")
        val server = SystemServerHost(BUILD)
        val vectord = VectorDaemon()
        println("2. Started vectord, pid ${vectord.pid}")
        println("3. The framework creates the entry class and calls onSystemServerStarting")
        val module = server.startModule()
        println("4. vectord registers a remote receiver for $ACTION as \"android\" with the system server's app thread")
        // call makes the registration look like vectord's binder call, with uid 1000 and the
        // daemon's pid, so the module's hook routes it through its relay.
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        println("   mRegisteredReceivers holds: ${receivers(server)}")
        println("5. Hot reload while vectord's relay is live: ${outcome(server.hotReload(module))}")
        val first = server.sendBroadcast(Intent(ACTION).putExtra("n", 1))
        server.drainBackgroundThread()
        // Answers with the system server's app thread binder, which the stub maps to the one
        // process every registration here used, so this finishes slot 0 of the first broadcast.
        server.finishReceiver(1, "answered by vectord", null)
        println("6. First broadcast, finished by vectord's answer: ${state(first)}")
        val second = server.sendBroadcast(Intent(ACTION).putExtra("n", 2), 7, "result so far")
        server.drainBackgroundThread()
        println("7. Second broadcast: ${state(second)}; vectord unregisters")
        vectord.call { server.unregisterReceiver(vectord.receiver) }
        server.drainBackgroundThread()
        vectord.receiver.received.forEach { println("8. vectord received ${(it[0] as Intent).action} ${(it[0] as Intent).extras}") }
        println("9. mRegisteredReceivers holds: ${receivers(server)}")
        // Closing the relay finished the broadcast with the result it carried, so this prints
        // resultCode=7 resultData=result so far.
        println("10. Second broadcast: ${state(second)}")
        println("11. Hot reload with no relay: the framework asks the running instance, then calls onHotReloaded on a new one")
        val reloaded = server.hotReload(module)
        println("    ${outcome(reloaded)}; vectord registers again")
        vectord.call { server.registerReceiver(vectord.receiver, IntentFilter(ACTION)) }
        println("12. mRegisteredReceivers holds: ${receivers(server)}, tracked by the new instance: " +
            "${!reloaded!!.onHotReloading(HotReloadingParam())}, by the old one: ${!module.onHotReloading(HotReloadingParam())}")
        vectord.kill()
    }

    private fun receivers(server: SystemServerHost) = server.registeredReceivers.values.map { it.field("receiver")!!.javaClass.simpleName }

    private fun outcome(reloaded: Any?) = if (reloaded == null) "refused" else "accepted"

    /**
     * Slot 0 belongs to vectord's relay, the only registered receiver, and 4 is the stub queue's
     * scheduled value.
     */
    private fun state(record: Any) =
        if ((record.field("delivery") as IntArray)[0] == 4) "still scheduled"
        else "finished, resultCode=${record.field("resultCode")} resultData=${record.field("resultData")}"

    private companion object {
        const val BUILD = "CP2A.260605.016.S948QOPU1BZI9"
        const val ACTION = "vectord.action.PING"
    }
}
