package dev.squall.core;

/** Stateless hashing: the same seed always gives the same number, so nothing needs storing. */
public final class Rng {

    private Rng() {
    }

    /**
     * A well-mixed hash of the seed into [0, 1). Neighbouring seeds land far apart, so seed 1 and
     * seed 2 give unrelated values. Only the top 24 bits are kept, so a cast to float is exact and
     * never rounds up to 1: the largest result is 1 - 2^-24.
     */
    public static double unit(long seed) {
        // The splitmix64 finaliser: every input bit flips about half the output bits.
        long h = seed + 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 40) * 0x1.0p-24;
    }
}
