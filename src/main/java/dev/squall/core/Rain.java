package dev.squall.core;

/**
 * Per-drop values. Every drop has a key, and everything about it is hashed from that key, so a
 * drop needs no storage and is the same drop every frame.
 */
public final class Rain {

    /** Drops fall at 11 blocks per second, give or take a tenth. */
    private static final float SPEED = 11f;
    /** Drops per column at full rain and density 100. */
    private static final float PER_COLUMN = 6f;

    /** Salts that keep each per-drop value independent of the others. */
    private static final long OFFSET_X = 0x632BE59BD9B4E019L;
    private static final long OFFSET_Z = 0x85157AF5D0C9E13BL;
    private static final long PHASE = 0x3C6EF372FE94F82BL;
    private static final long SPEED_SALT = 0xA54FF53A5F1D36F1L;
    private static final long STREAK = 0x510E527FADE682D1L;
    private static final long SHADE = 0x9B05688C2B3E6C1FL;

    private Rain() {
    }

    /**
     * The key of drop i in column x, z: 26 bits of x, 26 of z and 12 of i, so every column inside
     * the world border (±30 million) and every index under 4096 has its own key.
     */
    public static long key(int x, int z, int i) {
        return (x & 0x3FFFFFFL) << 38 | (z & 0x3FFFFFFL) << 12 | (i & 0xFFFL);
    }

    /** Where in its column the drop falls on x (axis 0) or z (axis 1), 0..1 from its corner. */
    public static float offset(long key, int axis) {
        return (float) Rng.unit(key ^ (axis == 0 ? OFFSET_X : OFFSET_Z));
    }

    /** The drop's fall speed in blocks per second, 9.9..12.1. */
    public static float speed(long key) {
        return SPEED * (0.9f + 0.2f * (float) Rng.unit(key ^ SPEED_SALT));
    }

    /**
     * How far the drop has fallen in its current cycle, 0..path. It falls at its speed from a
     * start hashed from its key and begins again from the top each path / speed seconds: a drop at
     * 11 blocks per second on a 22-block path with no start offset has fallen 11 at 1 s and 0 again
     * at 2 s.
     */
    public static float fallen(long key, double time, float path) {
        double cycle = time / period(key, path) + Rng.unit(key ^ PHASE);
        // The fraction is taken with floor, so negative times wrap into 0..1 as well.
        return (float) ((cycle - Math.floor(cycle)) * path);
    }

    /** Seconds one fall down the path takes: path over speed, so 22 blocks at 11 take 2 s. */
    public static double period(long key, float path) {
        return path / speed(key);
    }

    /** The length of the drop's streak in blocks, 0.45..0.8. */
    public static float streak(long key) {
        return 0.45f + 0.35f * (float) Rng.unit(key ^ STREAK);
    }

    /** A brightness factor for the drop, 0.55..1, so not every drop catches the same light. */
    public static float shade(long key) {
        return 0.55f + 0.45f * (float) Rng.unit(key ^ SHADE);
    }

    /**
     * Drops per column: 6 at full rain and density 100, scaled by both, and at least one while it
     * rains at all. Intensity 0.5 at density 200 gives 6; no rain gives 0.
     */
    public static int drops(float intensity, int density) {
        if (intensity <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(PER_COLUMN * intensity * density / 100f));
    }

    /**
     * A gust multiplier around 1, 0.7..1.3: two crossing waves some 30 to 40 blocks long whose
     * pattern is carried downwind at the wind's speed, so a dense patch at x, z at time t is at
     * x + windX, z + windZ one second later.
     */
    public static float gust(float x, float z, double time, float windX, float windZ) {
        double u = x - windX * time;
        double v = z - windZ * time;
        double wave = Math.sin(u * 0.19 + v * 0.07) * Math.sin(v * 0.16 - u * 0.05 + 1.3);
        return 1f + 0.3f * (float) wave;
    }
}
