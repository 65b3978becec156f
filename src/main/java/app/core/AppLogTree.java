package app.core;

import kotlin.jvm.internal.DefaultConstructorMarker;
import timber.log.Timber;

public class AppLogTree extends Timber.DebugTree {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * The argument is ignored; both constructors give the same empty companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
