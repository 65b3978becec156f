package app.random.source;

import app.random.PerThreadRandom;
import app.random.RandomSource;

/**
 * Gives the platform's default random source: one java.util.Random per thread.
 */
public final class PlatformRandomProvider {
    public static final PlatformRandomProvider instance = new PlatformRandomProvider();

    private PlatformRandomProvider() {
    }

    public RandomSource defaultRandom() {
        return new PerThreadRandom();
    }
}
