package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import timber.log.Timber;

public class FuelLogTree extends Timber.DebugTree {

    public static final Companion companion = new Companion(null);

    // Only entries above INFO priority are logged, always under the same tag.
    @Override
    protected void log(final int priority, final String tag, final String message, final Throwable t) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Priorities 5 and above pass, 4 and below are dropped, and the caller's tag is replaced.
        if(priority > 4) {
            super.log(priority, "fuelapp", message, t);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
            super();
        }
    }
}
