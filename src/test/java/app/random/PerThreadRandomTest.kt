/*
 * Tests that the default RandomSource draws bounded ints inside the range, and that its
 * PerThreadRandom gives one generator per thread and the same one on repeated reads.
 */
package app.random

import kotlin.concurrent.thread
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PerThreadRandomTest {
    @Test
    fun theDefaultSourceGivesNumbersInRangeFromOneGeneratorPerThread() {
        val draws = List(500) { RandomSource.Companion.nextIntBounded(6) }
        assertTrue(draws.all { it in 0 until 6 })
        // With 500 draws over six values, every value from 0 to 5 is expected to appear.
        assertTrue(draws.toSet().size == 6)

        val source = RandomSource.getDefaultInstance() as PerThreadRandom
        assertSame(source.random, source.random)
        var other: java.util.Random? = null
        thread { other = source.random }.join()
        assertNotSame(source.random, other)
    }
}
