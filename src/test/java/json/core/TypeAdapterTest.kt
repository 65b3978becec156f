/*
 * Checks a number-list adapter in both directions, and TypeToken equality. The adapter writes each
 * number as a JSON array element. It reads each element back through a NumberReader that throws
 * JsonDataException on any token other than a number. So numbers come back as BigDecimal, not as
 * the Int or Double that was written. nullSafe() wraps the adapter so that null is written and
 * read as JSON null.
 */
package json.core

import app.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class TypeAdapterTest {
    private val numbers = NumberReader { reader ->
        if (reader.peek() != JsonToken.NUMBER) throw JsonDataException("not a number at ${reader.path}")
        // nextString on a NUMBER token gives the literal text, so 2.5 keeps its exact digits as
        // BigDecimal("2.5") instead of going through a double.
        BigDecimal(reader.nextString())
    }

    private val adapter = object : TypeAdapter<List<Number>>() {
        override fun write(out: JsonWriter, value: List<Number>) {
            out.beginArray()
            value.forEach { out.value(it) }
            out.endArray()
        }

        override fun read(reader: JsonReader): List<Number> {
            val list = mutableListOf<Number>()
            reader.beginArray()
            while (reader.hasNext()) list += numbers.readNumber(reader)
            reader.endArray()
            return list
        }
    }.nullSafe()

    @Test
    fun valuesGoThroughJsonAndTokensKnowTheirType() {
        assertEquals("[1,2.5]", adapter.toJson(listOf(1, 2.5)))
        assertEquals(listOf(BigDecimal("1"), BigDecimal("2.5")), adapter.fromJson("[1,2.5]"))
        // The tree round trip also gives BigDecimal: the Int 3 comes back as BigDecimal("3"), so
        // the expected list must hold BigDecimal.
        assertEquals(listOf(BigDecimal("3")), adapter.fromJsonTree(adapter.toJsonTree(listOf(3))))
        assertEquals("null", adapter.toJson(null))
        assertNull(adapter.fromJson("null"))
        // true is a BOOLEAN token, so the NumberReader throws.
        assertThrows(JsonDataException::class.java) { adapter.fromJson("[true]") }

        val token = object : TypeToken<Map<String, List<Int>>>() {}
        assertEquals(Map::class.java, token.rawType)
        // A second anonymous subclass with the same type argument compares equal, so equality goes
        // by the captured type and not by the subclass.
        assertEquals(object : TypeToken<Map<String, List<Int>>>() {}, token)
        assertEquals(TypeToken.fromType(token.type), token)
        assertEquals(List::class.java, TypeToken.fromClass(List::class.java).rawType)
    }
}
