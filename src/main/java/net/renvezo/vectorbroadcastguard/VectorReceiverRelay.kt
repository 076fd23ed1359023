/*
 * Stands in for a remote IIntentReceiver inside this process. The broadcast controller delivers to
 * the relay, which forwards each broadcast to the remote receiver on the worker handler. A
 * ReceiverLifetime guarded by lock decides whether the relay is live and when cleanup is due.
 * Cleanup unlinks the death notification and calls the unregister callback on the worker.
 * Deliveries that arrive after close go to finishAbandoned instead of being forwarded.
 */
package net.renvezo.vectorbroadcastguard

import android.content.IIntentReceiver
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log

class VectorReceiverRelay(
    private val remote: IIntentReceiver,
    private val worker: Handler,
    private val unregister: (VectorReceiverRelay) -> Unit,
    private val finishAbandoned: (VectorReceiverRelay) -> Unit,
) : Binder(), IIntentReceiver, IBinder.DeathRecipient {
    private val binder: IBinder = remote.asBinder()
    private val lock = Any()
    private val lifetime = ReceiverLifetime()
    private var listeningForDeath = false

    init {
        // Registers the descriptor so queryLocalInterface for it returns this object.
        attachInterface(this, "android.content.IIntentReceiver")
    }

    override fun asBinder(): IBinder = this

    fun beginRegistration(): Boolean = synchronized(lock) {
        if (!lifetime.live) return false
        if (!binder.isBinderAlive) {
            closeLocked()
            return false
        }
        if (!listeningForDeath) {
            try {
                // Linked at most once per relay, however many registrations pass through it. The
                // flag also tells cleanup whether to unlink.
                binder.linkToDeath(this, 0)
                listeningForDeath = true
            } catch (_: RemoteException) {
                closeLocked()
                return false
            }
        }
        lifetime.beginRegistration()
    }

    fun finishRegistration(accepted: Boolean) = synchronized(lock) {
        if (lifetime.finishRegistration(accepted)) queueCleanup()
    }

    override fun binderDied() = close()

    fun close() = synchronized(lock) { closeLocked() }

    private fun closeLocked() {
        val cleanup = lifetime.close()
        // Drops forwards still queued under this relay's token. Cleanup and abandoned-delivery
        // posts carry no token, so they still run.
        worker.removeCallbacksAndMessages(this)
        if (cleanup) queueCleanup()
    }

    private fun finishAbandonedDelivery() {
        runCatching { finishAbandoned(this) }.onFailure {
            Log.w(TAG, "Could not advance a canceled Vector delivery", it)
        }
    }

    private fun queueCleanup() {
        worker.post {
            if (listeningForDeath) {
                runCatching { binder.unlinkToDeath(this, 0) }
            }
            runCatching { unregister(this) }.onFailure {
                Log.w(TAG, "Could not unregister a closed Vector receiver", it)
            }
        }
    }

    override fun performReceive(
        intent: Intent,
        resultCode: Int,
        data: String?,
        extras: Bundle?,
        ordered: Boolean,
        sticky: Boolean,
        sendingUser: Int,
    ) {
        synchronized(lock) {
            // Forwards are tagged with this relay as token so closeLocked can cancel them.
            // Liveness is checked again on the worker because the relay may close, or the remote
            // may die, after posting.
            if (!lifetime.live) worker.post { finishAbandonedDelivery() } else worker.postAtTime({
                val alive = synchronized(lock) { lifetime.live && binder.isBinderAlive }
                if (!alive) {
                    close()
                    finishAbandonedDelivery()
                    return@postAtTime
                }
                try {
                    remote.performReceive(intent, resultCode, data, extras, ordered, sticky, sendingUser)
                } catch (_: DeadObjectException) {
                    close()
                } catch (throwable: Exception) {
                    Log.w(TAG, "Could not forward a Vector notification", throwable)
                    finishAbandonedDelivery()
                }
            }, this, SystemClock.uptimeMillis())
        }
    }

    private companion object {
        const val TAG = "VectorBroadcastGuard"
    }
}
