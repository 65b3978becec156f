/*
 * Abstract JSON converter. Subclasses supply read and write against Gson's streaming JsonReader
 * and JsonWriter. The final methods wrap strings, readers, writers and JsonElement trees around
 * those two. The tree methods use JsonTreeReader and JsonTreeWriter, so the same read and write
 * code also handles in-memory trees. nullSafe returns a wrapper that handles JSON null itself and
 * passes every other value to this adapter.
 */
package json.core;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeReader;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

public abstract class TypeAdapter<T> {

    public abstract void write(JsonWriter out, T value)
            throws IOException;

    public abstract T read(JsonReader in)
            throws IOException;

    public final T fromJson(Reader in) throws IOException {
        // Creates a fresh non-lenient JsonReader for each call and never closes it, so the caller
        // still owns in.
        return read(new JsonReader(in));
    }

    public final T fromJson(String json) throws IOException {
        return fromJson(new StringReader(json));
    }

    public final T fromJsonTree(JsonElement jsonTree) {
        try {
            JsonTreeReader jsonReader = new JsonTreeReader(jsonTree);
            return read(jsonReader);
        } catch (IOException e) {
            // The IOException is rethrown as the unchecked JsonIOException, so this method
            // declares no checked exception.
            throw new JsonIOException(e);
        }
    }

    public final TypeAdapter<T> nullSafe() {
        return new TypeAdapter<T>() {

            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // Null is written as JSON null without calling the wrapped adapter, so that
                // adapter never receives null here.
                if (value == null) {
                    out.nullValue();
                } else {
                    TypeAdapter.this.write(out, value);
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    // peek does not consume the token, so nextNull is needed to move the reader
                    // past the null.
                    in.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(in);
            }
        };
    }

    public final void toJson(Writer out, T value) throws IOException {
        // Creates a JsonWriter around out for this call only and never flushes or closes it.
        write(new JsonWriter(out), value);
    }

    public final String toJson(T value) {
        StringWriter writer = new StringWriter();
        try {
            toJson(writer, value);
        } catch (IOException e) {
            // An IOException from write is rethrown unchecked, so callers of this overload need no
            // try block.
            throw new JsonIOException(e);
        }
        return writer.toString();
    }

    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            // get returns the root element built from the calls that write made.
            return jsonWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
