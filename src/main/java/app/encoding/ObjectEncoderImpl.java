package app.encoding;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

/**
 * Writes one value as JSON with the given encoders, through the served JSON encoder, whose own
 * encoder context is not public.
 */
final class ObjectEncoderImpl {
    private final Writer writer;
    private final JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder();

    @SuppressWarnings("unchecked")
    ObjectEncoderImpl(Writer writer,
                      Map<Class<?>, ObjectEncoder<?>> objectEncoders,
                      Map<Class<?>, ValueEncoder<?>> valueEncoders,
                      ObjectEncoder<Object> fallbackEncoder,
                      boolean serializeNulls) {
        this.writer = writer;
        objectEncoders.forEach((type, encoder) -> builder.registerEncoder((Class<Object>) type, (ObjectEncoder<Object>) encoder));
        valueEncoders.forEach((type, encoder) -> builder.registerEncoder((Class<Object>) type, (ValueEncoder<Object>) encoder));
        builder.registerFallbackEncoder(fallbackEncoder).ignoreNullValues(!serializeNulls);
    }

    /**
     * Encodes value at the top level: inline is false there.
     */
    void add(Object value, boolean inline) throws IOException {
        builder.build().encode(value, writer);
    }

    void close() throws IOException {
        writer.flush();
    }
}
