/*
 * Tests that createEnumEntries turns an enum's values array into a list that keeps declaration
 * order and finds only its own enum's constants.
 */
package app.enums

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesTest {
    @Test
    fun anEnumsEntriesListItsConstantsInOrder() {
        val entries = EnumEntriesKt.createEnumEntries(TimeUnit.values())

        assertEquals(TimeUnit.values().toList(), entries)
        // TimeUnit declares NANOSECONDS, MICROSECONDS and MILLISECONDS before SECONDS, which puts
        // SECONDS at index 3.
        assertEquals(TimeUnit.SECONDS, entries[3])
        assertEquals(3, entries.indexOf(TimeUnit.SECONDS))
        assertEquals(3, entries.lastIndexOf(TimeUnit.SECONDS))
        assertTrue(entries.contains(TimeUnit.DAYS))
        // a constant of another enum with an ordinal in range is not among them
        assertFalse((entries as List<Any>).contains(Thread.State.NEW))
        // Thread.State.RUNNABLE has ordinal 1, which is also in range, yet indexOf still reports
        // -1.
        assertEquals(-1, (entries as List<Any>).indexOf(Thread.State.RUNNABLE))
    }
}
