package json.core;

import json.stream.JsonReader;
import json.stream.MalformedJsonException;

/**
 * Reads one number from the reader and reports malformed input as MalformedJsonException.
 */
public interface NumberReader {
    Number readNumber(JsonReader in)
            throws MalformedJsonException;
}
