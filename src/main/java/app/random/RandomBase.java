package app.random;

import java.util.Random;

/**
 * A RandomSource that draws from the java.util.Random its subclass gives.
 */
public abstract class RandomBase extends RandomSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override
    public int nextIntBounded(int size) {
        return getRandom().nextInt(size);
    }
}
