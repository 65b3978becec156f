/*
 * Sends every Timber log call to the Firebase Crashlytics log as one line. The line is built from
 * a one-letter priority, the tag and the message. log gets the letter from priorityLabel and does
 * not read the throwable, so an exception reaches Crashlytics only as whatever text the message
 * holds.
 */
package app.core;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class CrashlyticsTree extends Timber.Tree {
    /**
     * DEBUG to ASSERT map to D, I, W, E and A. Every other value, including VERBOSE, maps to V.
     */
    private final String priorityLabel(int priority) {
        String label;
        if (priority != Log.DEBUG) {
            if (priority != Log.INFO) {
                if (priority != Log.WARN) {
                    if (priority != Log.ERROR) {
                        if (priority != Log.ASSERT) {
                            label = "V";
                        } else {
                            label = "A";
                        }
                    } else {
                        label = "E";
                    }
                } else {
                    label = "W";
                }
            } else {
                label = "I";
            }
        } else {
            label = "D";
        }

        return label;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A null message fails here with NullPointerException before anything is sent.
        Intrinsics.checkNotNullParameter(message, "message");
        String label = this.priorityLabel(priority);
        // Example: priority WARN, tag "Map" and message "no fix" give "W/Map: no fix". A null tag
        // prints as "null".
        FirebaseCrashlytics.getInstance().log(label + "/" + tag + ": " + message);
    }
}
