package json.core;

import app.reflect.TypeToken;

import com.google.gson.Gson;

/**
 * Creates type adapters for the requested types.
 */
public interface TypeAdapterFactory {
    /**
     * Called with the active config and the token of the requested type.
     */
    public abstract <T extends Object> TypeAdapter<T> create(Gson config, TypeToken<T> type);
}
