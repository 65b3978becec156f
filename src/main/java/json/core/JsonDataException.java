package json.core;

import com.google.gson.JsonParseException;

/**
 * Final subtype of JsonParseException, so handlers catching JsonParseException also catch it.
 */
public final class JsonDataException
        extends JsonParseException {
    public JsonDataException(String message) {
        super(message);
    }

    public JsonDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonDataException(Throwable cause) {
        super(cause);
    }
}
