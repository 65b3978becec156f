/*
 * Builds an encoder with EncoderBuilder, registers one ObjectEncoder for a test class, and checks
 * the JSON it writes for an instance: the fields in the order they were added, the date in
 * ISO-8601 UTC with milliseconds, and a null field left out.
 */
package app.encoding

import android.app.Application
import com.google.firebase.encoders.ObjectEncoder
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EncoderBuilderTest {
    /**
     * The note is nullable so that the test can show a null property missing from the output.
     */
    class Refuel(val station: String, val litres: Double, val date: Date, val note: String?)

    @Test
    fun anObjectEncoderRegisteredForAClassEncodesItsInstances() {
        val encoder = EncoderBuilder()
            .registerEncoder(Refuel::class.java, ObjectEncoder<Refuel> { refuel, context ->
                context.add("station", refuel.station).add("litres", refuel.litres)
                    .add("date", refuel.date).add("note", refuel.note)
            })
            .createAdapter()

        /**
         * Date(1000) is one second after the epoch, which gives 00:00:01.000Z. The note is null
         * and has no key in the expected text.
         */
        assertEquals(
            """{"station":"Relais Erdre","litres":42.5,"date":"1970-01-01T00:00:01.000Z"}""",
            encoder.encode(Refuel("Relais Erdre", 42.5, Date(1000), null))
        )
    }
}
