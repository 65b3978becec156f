/*
 * Supplies a Random by delegating each getRandom call to this instance's own ThreadLocalHolder.
 */
package app.random;

import java.util.Random;

public final class PerThreadRandom extends RandomBase {
    private final ThreadLocalHolder storage = new ThreadLocalHolder();

    @Override
    public Random getRandom() {
        return this.storage.get();
    }
}
