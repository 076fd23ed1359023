/*
 * Counts one receiver's in-flight registrations and liveness, and signals cleanup exactly once,
 * when it is no longer live and no registration is pending.
 */
package net.renvezo.vectorbroadcastguard

internal class ReceiverLifetime {
    private var registrations = 0
    private var registered = false
    private var cleanupQueued = false

    var live = true
        private set

    fun beginRegistration(): Boolean {
        if (!live) return false
        registrations += 1
        return true
    }

    fun finishRegistration(accepted: Boolean): Boolean {
        check(registrations > 0)
        registrations -= 1
        registered = registered || accepted
        // Example: one begin finished with false leaves no accepted registration, so live becomes
        // false and takeCleanup returns true.
        if (registrations == 0 && !registered) live = false
        return takeCleanup()
    }

    fun close(): Boolean {
        live = false
        return takeCleanup()
    }

    private fun takeCleanup(): Boolean {
        // cleanupQueued makes any later call return false.
        if (live || registrations != 0 || cleanupQueued) return false
        cleanupQueued = true
        return true
    }
}
