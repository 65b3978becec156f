package app.core;

public class AppLogTree extends dd.a_2.a_3 {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        /**
         * The argument is ignored; both constructors give the same empty companion.
         */
        public Companion(lb.g_2 marker) {
            this();
        }

        private Companion() {
        }
    }
}
