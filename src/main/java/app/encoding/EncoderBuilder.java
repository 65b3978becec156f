/*
 * Collects per-class encoders and turns them into a DataEncoder that writes values through
 * ObjectEncoderImpl. The constructor registers value encoders for String, Boolean and Date.
 * Callers then add or replace encoders with registerEncoder, or through a Configurator via
 * install, before calling createAdapter. Each encode call builds a fresh ObjectEncoderImpl from
 * the builder's two maps, its fallback encoder and its null setting. The default fallback throws
 * an EncodingException naming the value's class.
 */
package app.encoding;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.EncoderConfig;
import com.google.firebase.encoders.config.Configurator;

public final class EncoderBuilder implements EncoderConfig<EncoderBuilder> {
    private static final ObjectEncoder<Object> unknownEncoder = (value, context) -> encodeUnknown(value, context);
    private static final ValueEncoder<String> stringEncoder = (s, context) -> encodeString(s, context);
    private static final ValueEncoder<Boolean> booleanEncoder = (value, context) -> encodeBoolean(value, context);
    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
    private ObjectEncoder<Object> fallbackEncoder = unknownEncoder;
    private boolean serializeNulls = false;

    private static final class DateEncoder implements ValueEncoder<Date> {
        /**
         * Produces UTC time with millisecond precision and a literal Z suffix; for example, new
         * Date(0) becomes 1970-01-01T00:00:00.000Z.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            // Without this the formatter would use the device's default zone while still appending
            // the literal Z.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ValueEncoderContext context) throws IOException {
            context.add(dateFormat.format(date));
        }
    }

    public EncoderBuilder() {
        registerEncoder(String.class, stringEncoder);
        registerEncoder(Boolean.class, booleanEncoder);
        registerEncoder(Date.class, dateEncoder);
    }

    private static void encodeUnknown(Object value, ObjectEncoderContext context) {
        throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }

    private static void encodeString(String s, ValueEncoderContext context) throws IOException {
        context.add(s);
    }

    private static void encodeBoolean(Boolean value, ValueEncoderContext context) throws IOException {
        context.add(value);
    }

    public DataEncoder createAdapter() {
        return new DataEncoder() {
            @Override
            public void encode(Object value, Writer writer) throws IOException {
                // The outer fields are read when encode runs, not when createAdapter is called, so
                // later changes to serializeNulls or fallbackEncoder also reach adapters created
                // earlier.
                ObjectEncoderImpl objectEncoderImpl = new ObjectEncoderImpl(writer,
                        objectEncoders,
                        valueEncoders,
                        fallbackEncoder,
                        serializeNulls);

                objectEncoderImpl.add(value, false);
                objectEncoderImpl.close();
            }

            @Override
            public String encode(Object value) {
                StringWriter writer = new StringWriter();

                try {
                    // Writes into an in-memory StringWriter; catching the IOException lets this
                    // overload return a String without declaring a checked exception.
                    encode(value, writer);
                } catch (IOException ignored) {}

                return writer.toString();
            }
        };
    }

    /**
     * The configurator receives this same builder, so anything it registers lands in these maps;
     * returning this allows chaining.
     */
    public EncoderBuilder install(Configurator configurator) {
        configurator.configure(this);
        return this;
    }

    public EncoderBuilder setSerializeNulls(boolean value) {
        serializeNulls = value;
        return this;
    }

    @Override
    public <T> EncoderBuilder registerEncoder(Class<T> clazz, ObjectEncoder<? super T> encoder) {
        // A class keeps only one kind of encoder, so the latest registration wins. For example,
        // registering an ObjectEncoder for String removes the built-in string value encoder.
        objectEncoders.put(clazz, encoder);
        valueEncoders.remove(clazz);
        return this;
    }

    public <T> EncoderBuilder registerEncoder(Class<T> clazz, ValueEncoder<? super T> encoder) {
        // Mirror of the object-encoder overload: this puts the value encoder and drops any object
        // encoder registered for the same class.
        valueEncoders.put(clazz, encoder);
        objectEncoders.remove(clazz);
        return this;
    }
}
