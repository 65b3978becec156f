package state;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the state that a fragment class last saved, for the life of the process, so that a new
 * instance of it starts where the last one left off.
 */
public final class Environment {
    private static final Map<String, Bundle> saved = new ConcurrentHashMap<>();
    private final String key;

    public Environment(Context context, Class<?> owner) {
        key = context.getPackageName() + "/" + owner.getName();
    }

    public Bundle load() {
        Bundle state = saved.get(key);
        return state == null ? null : new Bundle(state);
    }

    public void save(Bundle state) {
        saved.put(key, new Bundle(state));
    }
}
