/*
 * Tests toArray and toArrayTyped, which copy a collection into an Object array or into a typed
 * array the caller passes in. An array that is too small is replaced by a new one of the same
 * component type. One that is big enough is filled in place, and the slot just past the last
 * element is set to null.
 */
package collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {
    @Test
    fun elementsFillEmptySizedAndOversizedArrays() {
        val fuels = listOf("gazole", "e10", "sp98")
        assertArrayEquals(arrayOf<Any?>("gazole", "e10", "sp98"), toArray(fuels))
        assertEquals(0, toArray(emptyList<String>()).size)

        val empty = arrayOf<String>()
        // An empty array cannot hold three elements, so a new String array of size 3 comes back.
        val grown = toArrayTyped(fuels, empty)
        assertNotSame(empty, grown)
        assertArrayEquals(arrayOf("gazole", "e10", "sp98"), grown)
        assertEquals(String::class.java, grown.javaClass.componentType)

        val sized = arrayOfNulls<String>(3)
        assertSame(sized, toArrayTyped(fuels, sized as Array<String>))

        val oversized = arrayOf("a", "b", "c", "d", "e")
        assertSame(oversized, toArrayTyped(fuels, oversized))
        // Five slots for three elements: indices 0 to 2 take the fuels, index 3 is set to null,
        // and index 4 keeps "e".
        assertArrayEquals(arrayOf("gazole", "e10", "sp98", null, "e"), oversized)
        // An empty collection still writes the null into slot 0.
        assertNull(toArrayTyped(emptyList(), arrayOf<String?>("x"))[0])
    }
}
