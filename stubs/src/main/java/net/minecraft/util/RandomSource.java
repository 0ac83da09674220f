// Stand-in for the game's RandomSource (the game cannot be had here): only what Squall calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, over java.util.Random. */
public interface RandomSource {
    static RandomSource create() {
        return of(new Random());
    }

    /** The same seed gives the same numbers. */
    static RandomSource create(long seed) {
        return of(new Random(seed));
    }

    private static RandomSource of(Random random) {
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    /** A number in [0, bound). */
    int nextInt(int bound);

    boolean nextBoolean();

    /** A number in [0, 1). */
    float nextFloat();

    /** A number in [0, 1). */
    double nextDouble();
}
