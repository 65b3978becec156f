package app.core;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public class FuelLogTree extends Timber.DebugTree {

    public static final Companion companion = new Companion();

    // Only entries above INFO priority are logged, always under the same tag.
    @Override
    protected void log(final int priority, final String tag, final String message, final Throwable t) {
        Intrinsics.checkNotNullParameter(message, "message");
        // WARN and above pass, INFO and below are dropped, and the caller's tag is replaced.
        if(priority > Log.INFO) {
            super.log(priority, "fuelapp", message, t);
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
