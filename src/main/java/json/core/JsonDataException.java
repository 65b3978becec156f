package json.core;

/**
 * Final subtype of JsonException, so handlers catching JsonException also catch it.
 */
public final class JsonDataException
        extends JsonException {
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
