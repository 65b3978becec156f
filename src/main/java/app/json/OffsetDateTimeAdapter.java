/*
 * Gson adapter that reads and writes OffsetDateTime as ISO offset date-time text through one
 * shared DateTimeFormatter. Writing first truncates to whole minutes, so seconds and fractions are
 * stored as zero, and a value read back can differ from the one written by less than a minute.
 * Reading treats empty text as an error and reports every failure as a checked exception.
 */
package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.lang.reflect.Type;
import java.text.ParseException;

public final class OffsetDateTimeAdapter
        implements JsonSerializer<OffsetDateTime>,
        JsonDeserializer<OffsetDateTime> {

    public static final Companion Companion = new Companion();

    @Override
    public OffsetDateTime deserialize(final JsonElement json,
                                      final Type typeOfT,
                                      final JsonDeserializationContext context) {

        OffsetDateTime result = null;

        if (json != null) {

            final String text = json.getAsString();
            if (text != null) {

                final String date = (text.length() > 0) ? text : null;
                if (date != null) {

                    try {

                        // The parsed value keeps the offset given in the text; it is not moved to
                        // the system zone.
                        result = OffsetDateTime.parse(date, formatter);

                    } catch (final Exception error) {

                        // This throw leaves the method at once, so the null check below only
                        // catches input that was never parsed, such as empty text.
                        throw sneakyThrow(new Exception("Can't parse date '" + date + "'", error));
                    }
                }
            }
        }

        if (result == null) {

            throw sneakyThrow(new ParseException("Can't parse date " + json, 0));
        }

        return result;
    }

    @Override
    public JsonElement serialize(final OffsetDateTime src,
                                 final Type typeOfSrc,
                                 final JsonSerializationContext context) {

        return new JsonPrimitive(formatter.format(src.truncatedTo(ChronoUnit.MINUTES)));
    }

    // пробрасывает проверяемое исключение без объявления throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable error) throws T {
        throw (T) error;
    }

    public static final class Companion {

        private Companion() {
        }
    }

    /**
     * DateTimeFormatter instances are immutable, so this shared constant is used without any lock,
     * unlike the SimpleDateFormat fields in DateDeserializer.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
}
