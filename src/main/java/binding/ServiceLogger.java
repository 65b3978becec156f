package binding;

import android.util.Log;

import java.util.Locale;

/**
 * Logs a service binding's steps under the tag PlayCore, each line prefixed with the logger's name.
 */
public final class ServiceLogger {
    private static final String TAG = "PlayCore";
    private final String name;

    public ServiceLogger(String name) {
        this.name = name;
    }

    public void log(String format, Object... args) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, name + " : " + String.format(Locale.US, format, args));
        }
    }

    public void logError(Throwable e, String format, Object... args) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, name + " : " + String.format(Locale.US, format, args), e);
        }
    }
}
