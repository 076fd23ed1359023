/*
 * Stand-in for the Android system server's broadcast state: the classes and members that
 * VectorBroadcastRegistry and ReceiverRetirement look up, plus what the host's side uses to send a
 * broadcast (BroadcastQueueImpl.enqueueBroadcast) and to answer one (BroadcastController.finishReceiver).
 * Load it through SystemServerClassLoader.
 */
package com.android.server.am

import android.app.IApplicationThread
import android.content.IIntentReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder

class ProcessRecord

class ReceiverList(@JvmField val app: ProcessRecord, @JvmField val receiver: IIntentReceiver) :
    ArrayList<BroadcastFilter>()

class BroadcastFilter(filter: IntentFilter, @JvmField val receiverList: ReceiverList) : IntentFilter(filter)

class BroadcastRecord(@JvmField val intent: Intent, @JvmField val receivers: List<BroadcastFilter>) {
    @JvmField val delivery = IntArray(receivers.size)
    @JvmField var resultCode = 0
    @JvmField var resultData: String? = null
    @JvmField var resultExtras: Bundle? = null
    @JvmField var resultAbort = false
}

class BroadcastProcessQueue {
    @JvmField var mActive: BroadcastRecord? = null
    @JvmField var mActiveIndex = 0
}

class BroadcastQueueImpl(private val controller: BroadcastController) {
    private val processQueues = HashMap<ProcessRecord, BroadcastProcessQueue>()

    fun getProcessQueue(app: ProcessRecord): BroadcastProcessQueue? = processQueues[app]

    /** Sends [intent], ordered, to each registered filter that matches it, one after another. */
    fun enqueueBroadcast(intent: Intent, resultCode: Int, resultData: String?, resultExtras: Bundle?) =
        synchronized(controller.mService) {
            // Every broadcast here is sent ordered, one receiver after another, and matched with
            // no permission or user checks; the system server also sends unordered broadcasts to
            // receivers in parallel.
            val filters = controller.mRegisteredReceivers.values.flatten().filter { it.match(null, intent, false, TAG) >= 0 }
            BroadcastRecord(intent, filters).also {
                it.resultCode = resultCode
                it.resultData = resultData
                it.resultExtras = resultExtras
                schedule(it, 0)
            }
        }

    fun finishReceiverLocked(app: ProcessRecord, resultCode: Int, resultData: String?, resultExtras: Bundle?, resultAbort: Boolean): Boolean {
        val queue = processQueues[app] ?: return false
        val record = queue.mActive ?: return false
        record.resultCode = resultCode
        record.resultData = resultData
        record.resultExtras = resultExtras
        record.resultAbort = resultAbort
        record.delivery[queue.mActiveIndex] = DELIVERY_DELIVERED
        queue.mActive = null
        if (!resultAbort) schedule(record, queue.mActiveIndex + 1)
        return true
    }

    private fun schedule(record: BroadcastRecord, index: Int) {
        val filter = record.receivers.getOrNull(index) ?: return
        val queue = processQueues.getOrPut(filter.receiverList.app) { BroadcastProcessQueue() }
        queue.mActive = record
        queue.mActiveIndex = index
        record.delivery[index] = DELIVERY_SCHEDULED
        filter.receiverList.receiver.performReceive(
            record.intent, record.resultCode, record.resultData, record.resultExtras, true, false, 0,
        )
    }

    private companion object {
        const val TAG = "BroadcastQueue"
        const val DELIVERY_DELIVERED = 1
        const val DELIVERY_SCHEDULED = 4
    }
}

class BroadcastController {
    @JvmField val mService = Any()
    @JvmField val mRegisteredReceivers = LinkedHashMap<IBinder, ReceiverList>()
    @JvmField val mBroadcastQueue = BroadcastQueueImpl(this)
    private val processes = HashMap<IBinder, ProcessRecord>()

    fun registerReceiverWithFeatureTraced(
        caller: IApplicationThread,
        callerPackage: String,
        callerFeatureId: String?,
        receiverId: String?,
        receiver: IIntentReceiver,
        filter: IntentFilter,
        requiredPermission: String?,
        userId: Int,
        flags: Int,
    ): Intent? = synchronized(mService) {
        // requiredPermission, userId and flags are ignored, and the result is always null. The
        // system server checks the caller and permissions and returns a matching sticky intent.
        val app = processes.getOrPut(caller.asBinder()) { ProcessRecord() }
        val list = mRegisteredReceivers.getOrPut(receiver.asBinder()) { ReceiverList(app, receiver) }
        list += BroadcastFilter(filter, list)
        null
    }

    fun unregisterReceiverTraced(receiver: IIntentReceiver) {
        synchronized(mService) { mRegisteredReceivers.remove(receiver.asBinder()) }
    }

    fun finishReceiver(caller: IBinder, resultCode: Int, resultData: String?, resultExtras: Bundle?, resultAbort: Boolean) =
        synchronized(mService) {
            mBroadcastQueue.finishReceiverLocked(processes.getValue(caller), resultCode, resultData, resultExtras, resultAbort)
        }
}
