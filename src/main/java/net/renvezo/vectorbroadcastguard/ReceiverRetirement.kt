/*
 * Resolves system server broadcast classes, fields and methods by reflection once, then uses them
 * per controller to finish a broadcast left scheduled for a receiver. Registration takes the
 * controller's service object as its lock, along with its broadcast queue. unregister reads the
 * receiver's owning process before running remove, then checks that process's active broadcast
 * under the same lock. finishAbandoned reuses the process found by the last unregister, or looks
 * it up again.
 */
package net.renvezo.vectorbroadcastguard

import android.content.IIntentReceiver
import android.os.Bundle

/**
 * Finishes a broadcast that is still scheduled for a receiver being
 * unregistered, holding the ActivityManagerService lock.
 */
internal class ReceiverRetirement(
    loader: ClassLoader,
    controller: Class<*>,
) {
    private val queueClass = loader.loadClass("com.android.server.am.BroadcastQueueImpl")
    private val processQueue = loader.loadClass("com.android.server.am.BroadcastProcessQueue")
    private val record = loader.loadClass("com.android.server.am.BroadcastRecord")
    private val filter = loader.loadClass("com.android.server.am.BroadcastFilter")
    private val list = loader.loadClass("com.android.server.am.ReceiverList")
    private val process = loader.loadClass("com.android.server.am.ProcessRecord")

    /**
     * getField and getMethod find only public members, so construction throws if any of these
     * lookups fails.
     */
    private val service = controller.getField("mService")
    private val queue = controller.getField("mBroadcastQueue")
    private val registeredReceivers = controller.getField("mRegisteredReceivers")
    private val receiverApp = list.getField("app")
    private val filterList = filter.getField("receiverList")
    private val listReceiver = list.getField("receiver")
    private val getProcessQueue = queueClass.getMethod("getProcessQueue", process)
    private val activeBroadcast = processQueue.getField("mActive")
    private val activeIndex = processQueue.getField("mActiveIndex")
    private val targets = record.getField("receivers")
    private val delivery = record.getField("delivery")
    private val resultCode = record.getField("resultCode")
    private val resultData = record.getField("resultData")
    private val resultExtras = record.getField("resultExtras")
    private val resultAbort = record.getField("resultAbort")
    private val finish = queueClass.getMethod(
        "finishReceiverLocked",
        process,
        Int::class.javaPrimitiveType,
        String::class.java,
        Bundle::class.java,
        Boolean::class.javaPrimitiveType,
    )

    inner class Registration(private val controller: Any) {
        private val lock = checkNotNull(service.get(controller))
        private val broadcastQueue = queue.get(controller)
        // Overwritten by each unregister, possibly with null, in which case finishAbandoned looks
        // the owner up again.
        private var ownerProcess: Any? = null

        fun unregister(receiver: VectorReceiverRelay, remove: () -> Unit): Unit = synchronized(lock) {
            // Read before remove runs, so the owner comes from the map as it was before the lambda
            // changed anything.
            ownerProcess = registeredProcess(receiver)
            remove()
            ownerProcess?.let { finishLocked(receiver, it) }
        }

        fun finishAbandoned(receiver: IIntentReceiver) = synchronized(lock) {
            val owner = ownerProcess ?: registeredProcess(receiver) ?: return@synchronized
            finishLocked(receiver, owner)
        }

        private fun registeredProcess(receiver: IIntentReceiver): Any? {
            // The map is keyed by the receiver's binder. A missing entry yields null, so nothing
            // is finished.
            val currentList = (registeredReceivers.get(controller) as Map<*, *>)[receiver.asBinder()]
            return currentList?.let(receiverApp::get)
        }

        private fun finishLocked(
            receiver: IIntentReceiver,
            owner: Any,
        ) {
            // Each null or mismatch below returns without finishing: no process queue, no active
            // broadcast, an index past the receiver list, a target that is not a BroadcastFilter,
            // another receiver, or a delivery slot other than STATE_SCHEDULED.
            val state = getProcessQueue.invoke(broadcastQueue, owner) ?: return
            val active = activeBroadcast.get(state) ?: return
            val index = activeIndex.getInt(state)
            val targetList = targets.get(active) as List<*>
            val target = targetList.getOrNull(index) ?: return
            if (!filter.isInstance(target)) return
            val targetReceiver = listReceiver.get(filterList.get(target))
            // Compared by identity, so only the same object stored in the receiver list matches.
            if (targetReceiver !== receiver) return
            val slots = delivery.get(active) as IntArray
            if (slots.getOrNull(index) != STATE_SCHEDULED) return
            // Passes the record's current result code, data, extras and abort flag unchanged.
            finish.invoke(
                broadcastQueue,
                owner,
                resultCode.getInt(active),
                resultData.get(active),
                resultExtras.get(active),
                resultAbort.getBoolean(active),
            )
        }
    }

    private companion object {
        const val STATE_SCHEDULED = 4
    }
}
