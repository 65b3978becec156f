/*
 * Supplies Retrofit with a string converter that turns Date parameters into text using one shared
 * SimpleDateFormat pattern of date, time and zone offset, and leaves every other type to later
 * factories. Factories are built only through Companion.create(), and all of them hand out the
 * same static DateSerializer, whose synchronized convert guards the shared formatter.
 */
package app.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Преобразует Date в строку формата ISO 8601 для параметров запроса.
 */
public final class DateConverterFactory extends Converter.Factory {

    public static final Companion Companion = new Companion();

    private DateConverterFactory() {
    }

    @Override
    public Converter<?, String> stringConverter(final Type type,
                                                final Annotation[] annotations,
                                                final Retrofit retrofit) {
        // Only an exact class match is handled: a Date subclass or any other Type gets null, which
        // makes Retrofit ask the next registered factory.
        return (type == Date.class) ? dateSerializer : null;
    }

    private static final class DateSerializer implements Converter<Date, String> {

        // SimpleDateFormat is not thread-safe, and requests are built on several threads.
        @Override
        public synchronized String convert(final Date date) {
            return getIsoFormat().format(date);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        public DateConverterFactory create() {
            return new DateConverterFactory();
        }
    }

    private static final DateSerializer dateSerializer = new DateSerializer();

    private static final SimpleDateFormat isoFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);

    private static SimpleDateFormat getIsoFormat() {
        return isoFormat;
    }
}
