/*
 * Exercises SemaphoreSegment's slot array and its cancellation. Two segments are linked, and a
 * slot is set and then swapped by compare-and-set. Once every slot of the first segment is
 * cancelled, that segment is marked removed and unlinked, so the second segment's prev becomes
 * null. It also checks that Mutex.MutexDefaultImpls.unlock, called with an owner and the flag 1,
 * passes null to the mutex's unlock.
 */
package sync

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemaphoreSegmentTest {
    @Test
    fun slotsAreSetComparedAndCancelledAndAFullyCancelledSegmentLeavesTheList() {
        val first = SemaphoreSegment(0, null, 0)
        val second = SemaphoreSegment(1, first, 0)
        assertTrue(first.trySetNext(second))
        assertEquals(first.numberOfSlots, first.slots.length())

        val waiter = Continuation<Unit>(EmptyCoroutineContext) {}
        first.slots.set(0, waiter)
        // compareAndSet compares against what the slot holds: the slot holds waiter, so expecting
        // null fails and nothing changes.
        assertFalse(first.slots.compareAndSet(0, null, "permit"))
        assertTrue(first.slots.compareAndSet(0, waiter, "permit"))

        first.onCancellation(1, null, EmptyCoroutineContext)
        // A cancelled slot holds a marker whose toString is CANCELLED.
        assertEquals("CANCELLED", first.slots.get(1).toString())
        assertFalse(first.isRemoved)
        // Cancels every slot except 1, which is already cancelled. The segment is removed only
        // once all of its slots are cancelled.
        for (i in (0 until first.numberOfSlots) - 1) first.onCancellation(i, null, EmptyCoroutineContext)
        assertTrue(first.isRemoved)
        assertNull(second.prev)
        assertEquals("SemaphoreSegment[id=1, hashCode=${second.hashCode()}]", second.toString())

        // the mutex's unlock with the owner left out passes null
        var owner: Any? = "none"
        val mutex = object : Mutex {
            override fun isLocked() = false
            override suspend fun lock(obj: Any?) {}
            override fun unlock(obj: Any?) { owner = obj }
        }
        Mutex.MutexDefaultImpls.unlock(mutex, "owner", 1, null)
        assertNull(owner)
    }
}
