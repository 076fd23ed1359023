/*
 * Stand-in for the Vector daemon: a real process whose command line is "vectord", and its
 * receiver as the system server sees it, a remote binder that dies with the process.
 */
package vectord

import android.content.IIntentReceiver
import android.content.Intent
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ResultReceiver
import android.os.ShellCallback
import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowBinder

class VectorDaemon {
    private val process = ProcessBuilder("bash", "-c", "exec -a vectord sleep 600").start()
    val pid = process.pid().toInt()
    val receiver = Receiver()
    private val death = process.onExit().thenRun { receiver.recipients.forEach { it.binderDied() } }

    init {
        // bash takes the command line "vectord" once it execs.
        while (!runCatching { File("/proc/$pid/cmdline").readText() }.getOrDefault("").startsWith("vectord\u0000")) {
            Thread.sleep(5)
        }
    }

    /** Runs [call] as the daemon's binder call: the calling identity is uid 1000 and its pid. */
    fun <T> call(call: () -> T): T {
        ShadowBinder.setCallingUid(1000)
        ShadowBinder.setCallingPid(pid)
        try {
            return call()
        } finally {
            ShadowBinder.reset()
        }
    }

    /** Kills the process and waits until its binder's death recipients have been called. */
    fun kill() {
        process.destroy()
        death.join()
    }

    inner class Receiver : IIntentReceiver, IBinder {
        val received = CopyOnWriteArrayList<List<Any?>>()
        internal val recipients = CopyOnWriteArrayList<IBinder.DeathRecipient>()

        override fun performReceive(
            intent: Intent, resultCode: Int, data: String?, extras: Bundle?, ordered: Boolean, sticky: Boolean, sendingUser: Int,
        ) {
            if (!process.isAlive) throw DeadObjectException()
            received += listOf(intent, resultCode, data, extras, ordered, sticky, sendingUser)
        }

        override fun asBinder(): IBinder = this
        override fun isBinderAlive() = process.isAlive
        override fun pingBinder() = process.isAlive
        /**
         * Adds the recipient even after the process has exited, while a remote binder's
         * linkToDeath throws RemoteException once its process is dead.
         */
        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
            recipients += recipient
        }
        override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = recipients.remove(recipient)
        override fun getInterfaceDescriptor() = "android.content.IIntentReceiver"
        override fun queryLocalInterface(descriptor: String): IInterface? = null
        /**
         * Does nothing and returns false, where a remote binder would carry the call to its
         * process.
         */
        override fun transact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = false
        override fun dump(fd: FileDescriptor, args: Array<String>?) {}
        override fun dumpAsync(fd: FileDescriptor, args: Array<String>?) {}
        override fun shellCommand(
            input: FileDescriptor?, out: FileDescriptor?, err: FileDescriptor?, args: Array<String>, callback: ShellCallback?, result: ResultReceiver,
        ) {}
    }
}
