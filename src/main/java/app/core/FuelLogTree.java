package app.core;

public class FuelLogTree extends dd.a_2.a_3 {

    public static final Companion companion = new Companion(null);

    // Only entries above INFO priority are logged, always under the same tag.
    @Override
    protected void k(final int priority, final String tag, final String message, final Throwable t) {
        lb.l_2.h(message, "message");
        // Priorities 5 and above pass, 4 and below are dropped, and the caller's tag is replaced.
        if(priority > 4) {
            super.k(priority, "fuelapp", message, t);
        }
    }

    public static final class Companion {
        public Companion(lb.g_2 marker) {
            this();
        }

        private Companion() {
            super();
        }
    }
}
