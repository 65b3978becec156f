/*
 * An abstract int source whose static default comes from PlatformRandomProvider when the class
 * initialises. Companion is a Default that forwards nextInt and nextIntBounded to that instance,
 * so callers can pass RandomSource.Companion wherever a RandomSource is expected.
 */
package app.random;

import java.io.Serializable;

import app.random.source.PlatformRandomProvider;

public abstract class RandomSource {
    public static final RandomSource.Default Companion = new RandomSource.Default();
    private static final RandomSource delegate = PlatformRandomProvider.instance.defaultRandom();

    public static final RandomSource getDefaultInstance() {
        return delegate;
    }

    public abstract int nextInt();

    public abstract int nextIntBounded(int size);

    // Forwards every call to the platform-provided default instance
    public static final class Default extends RandomSource implements Serializable {
        /**
         * Private, so Companion is the only Default.
         */
        private Default() {
        }

        @Override
        public int nextInt() {
            return RandomSource.getDefaultInstance().nextInt();
        }

        @Override
        public int nextIntBounded(int size) {
            return RandomSource.getDefaultInstance().nextIntBounded(size);
        }
    }
}
