/*
 * Reads one JSON number and reports bad input as MalformedJsonException.
 */
package json.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

public interface NumberReader {
    Number readNumber(JsonReader in)
            throws MalformedJsonException;
}
