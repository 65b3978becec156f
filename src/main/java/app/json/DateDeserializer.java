/*
 * Gson deserializer that turns a JSON string into a Date. Text of exactly ten characters is parsed
 * with the date-only pattern, and any other length with the date-time-with-offset pattern. Both
 * patterns are static SimpleDateFormat instances shared by every deserializer object, so parsing
 * runs under a lock on the class. Empty text and parse failures both end in a thrown checked
 * exception rather than a null result.
 */
package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Разбирает дату либо в формате yyyy-MM-dd, либо с временем и смещением.
 */
public final class DateDeserializer
        implements JsonDeserializer<Date> {

    public static final Companion Companion = new Companion();

    @Override
    public Date deserialize(final JsonElement json,
                            final Type typeOfT,
                            final JsonDeserializationContext context) {

        Date result = null;
        // The lock is on the class, not the instance, because the two formatters are static and
        // any number of DateDeserializer objects may reach them at once.
        synchronized (DateDeserializer.class) {

            if (json != null) {

                final String text = json.getAsString();
                if (text != null) {

                    final String date = (text.length() > 0) ? text : null;
                    if (date != null) {

                        try {

                            // 10 символов — только дата без времени
                            result = (date.length() == 10) ?
                                    dateFormat.parse(date) :
                                    dateTimeFormat.parse(date);

                        } catch (final Exception error) {

                            // The parse error is wrapped with the offending text. This throw
                            // leaves the method at once, so the null check below is reached only
                            // when nothing was parsed, as with empty text.
                            throw sneakyThrow(new Exception("Can't parse date '" + date + "'",
                                    error));
                        }
                    }
                }
            }

            if (result == null) {

                throw sneakyThrow(new ParseException("Can't parse date " + json, 0));
            }
        }

        return result;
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

    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private static final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
}
