package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class CrashlyticsTree extends Timber.Tree {
    /**
     * Priorities 3 to 7 map to D, I, W, E and A. Every other value, including 2, maps to V.
     */
    private final String priorityLabel(int priority) {
        String s;
        if (priority != 3) {
            if (priority != 4) {
                if (priority != 5) {
                    if (priority != 6) {
                        if (priority != 7) {
                            s = "V";
                        } else {
                            s = "A";
                        }
                    } else {
                        s = "E";
                    }
                } else {
                    s = "W";
                }
            } else {
                s = "I";
            }
        } else {
            s = "D";
        }

        return s;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Intrinsics.checkNotNullParameter(message, "message");
        String label = this.priorityLabel(priority);
        // Only the text reaches Crashlytics as "E/tag: message". The Throwable is not forwarded,
        // and a null tag prints as "null".
        FirebaseCrashlytics.getInstance().log(label + "/" + tag + ": " + message);
    }
}
