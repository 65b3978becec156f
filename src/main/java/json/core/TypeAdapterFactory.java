package json.core;

import app.reflect.TypeToken;

import com.google.gson.Gson;

/**
 * Creates type adapters for the requested types.
 */
public interface TypeAdapterFactory {
    /**
     * Called with the Gson in use and the token of the requested type.
     */
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
