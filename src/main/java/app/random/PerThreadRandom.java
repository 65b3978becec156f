package app.random;

import java.util.Random;

public final class PerThreadRandom extends RandomBase {
    private final ThreadLocalHolder storage = new ThreadLocalHolder();

    @Override
    public Random getRandom() {
        // The cast assumes the holder stores only Random instances.
        Object random = this.storage.get();
        return (Random)random;
    }
}
