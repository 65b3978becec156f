/*
 * Copies a collection's elements into an array, sizing it from the reported size but trusting the
 * iterator: the buffer grows when more elements arrive and is trimmed when fewer do, so a
 * collection that changes size during iteration still yields exactly what was iterated. toArray
 * returns an untyped array, while toArrayTyped fills the caller's typed array when it fits.
 */
package collections

import java.util.Arrays

/**
 * Shared zero-length result for empty collections or iterators that yield nothing.
 */
private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size != 0) {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                val count = index + 1
                result[index] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection yielded more elements than its size reported: grow by about half
                    var newSize = count * 3 + 1 ushr 1
                    // newSize is (count*3+1) ushr 1, so count 4 gives 6; if the arithmetic wraps
                    // and newSize is not larger, it is clamped to 2147483645, and a buffer already
                    // that long cannot grow.
                    if (newSize <= count) {
                        newSize = 2147483645
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    // The iterator ran out early, so the buffer is cut to the count elements
                    // stored.
                    return Arrays.copyOf(result, count)
                }
                index = count
            }
        }
    }
    return EMPTY_ARRAY
}

fun <T> toArrayTyped(collection: Collection<T>, array: Array<T>): Array<T> {
    val size: Int = collection.size
    if (size == 0) {
        if (array.size > 0) {
            array[0] = null as T
        }
    } else {
        val iterator = collection.iterator()
        if (iterator.hasNext()) {
            var result: Array<T> = if (size <= array.size) {
                array
            } else {
                @Suppress("UNCHECKED_CAST")
                java.lang.reflect.Array.newInstance(
                    array.javaClass.componentType,
                    size,
                ) as Array<T>
            }
            var index = 0
            while (true) {
                val count = index + 1
                result[index] = iterator.next()
                if (count >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // the collection yielded more elements than its size reported: grow by about half
                    var newSize = count * 3 + 1 ushr 1
                    if (newSize <= count) {
                        newSize = 2147483645
                        if (count >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newSize)
                } else if (!iterator.hasNext()) {
                    if (result === array) {
                        // mark the end of the elements in the caller's larger array
                        array[count] = null as T
                        return array
                    }
                    // A buffer not owned by the caller is copied down to exactly count elements.
                    return Arrays.copyOf(result, count)
                }
                index = count
            }
        }
        // Reported non-empty but yielded nothing, so it is handled like an empty collection.
        if (array.size > 0) {
            array[0] = null as T
        }
    }
    return array
}
