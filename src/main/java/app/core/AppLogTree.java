/*
 * A Timber DebugTree base that FileLogTree extends, adding only an empty Companion singleton.
 */
package app.core;

import timber.log.Timber;

public class AppLogTree extends Timber.DebugTree {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }
}
