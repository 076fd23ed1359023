/*
 * Checks ReceiverLifetime's bookkeeping. beginRegistration and finishRegistration bracket each
 * pending registration, and close ends the lifetime. Whichever call leaves the lifetime neither
 * live nor pending returns true once, so the caller cleans up once.
 */
package net.renvezo.vectorbroadcastguard

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiverLifetimeTest {
    @Test
    fun cleanupIsReportedOnceWhenNoLongerLiveAndNothingPending() {
        val lifetime = ReceiverLifetime()
        assertTrue(lifetime.beginRegistration())
        assertFalse(lifetime.finishRegistration(accepted = true))
        assertTrue(lifetime.live)
        assertTrue(lifetime.close())
        assertFalse(lifetime.close())
        // Once closed, no new registration may begin.
        assertFalse(lifetime.beginRegistration())
    }

    @Test
    fun lastPendingRegistrationWithNoneAcceptedEndsTheLifetime() {
        val lifetime = ReceiverLifetime()
        lifetime.beginRegistration()
        lifetime.beginRegistration()
        assertFalse(lifetime.finishRegistration(accepted = false))
        assertTrue(lifetime.live)
        assertTrue(lifetime.finishRegistration(accepted = false))
        assertFalse(lifetime.live)
    }

    @Test
    fun closeWhileRegistrationIsPendingDefersTheCleanup() {
        val lifetime = ReceiverLifetime()
        lifetime.beginRegistration()
        assertFalse(lifetime.close())
        assertTrue(lifetime.finishRegistration(accepted = true))
    }
}
