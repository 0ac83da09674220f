package dev.squall.core;

/**
 * How wet the ground is, how much water stands on it, and where it stands. The easing rates are
 * per second, so a tick moves a twentieth of them.
 */
public final class Puddles {

    private static final float TICKS_PER_SECOND = 20f;
    /** How wet the ground must be before puddles start to fill. */
    private static final float SOAKED = 0.5f;
    /** The threshold while puddles are off: above every depth, which never exceeds 1. */
    private static final float OFF = 2f;
    /** How much deeper than the rim a hollow's middle and its foot lie. */
    private static final float MIDDLE = 0.05f;
    private static final float FOOT = 0.1f;

    private Puddles() {
    }

    /**
     * The ground's wetness after one tick. Where rain falls it soaks toward 1 at rate × rain per
     * second; otherwise it dries at rate × sunDry. Rate 0.05 in full rain soaks dry ground in
     * 20 s; under a noon sun (sunDry 1) it dries in 20 s, and at night not at all.
     */
    public static float wetness(float wetness, float rain, boolean rainy, float rate,
                                float sunDry) {
        boolean wetting = rainy && rain > 0;
        float pace = (wetting ? rain : sunDry) * rate / TICKS_PER_SECOND;
        return Storm.ease(wetness, wetting ? 1f : 0f, pace);
    }

    /**
     * The standing water after one tick. While rain falls on ground at least half wet it fills at
     * half the wetting pace, 1.5 times that at full thunder; otherwise it dries like the ground.
     * Rate 0.05 in full rain without thunder fills puddles in 40 s, in a full thunderstorm in
     * about 27 s.
     */
    public static float fill(float puddles, float wetness, float rain, float thunder, boolean rainy,
                             float rate, float sunDry) {
        if (rainy && rain > 0) {
            // Rain on ground not yet wet soaks in and leaves the puddles as they are.
            float pace = rain * 0.5f * (1 + 0.5f * thunder) * rate / TICKS_PER_SECOND;
            return wetness < SOAKED ? puddles : Storm.ease(puddles, 1f, pace);
        }
        return Storm.ease(puddles, 0f, rate * sunDry / TICKS_PER_SECOND);
    }

    /**
     * How deep the hollow at a world x, z lies, 0..1: a smooth field fixed over the world, so the
     * same spot always gives the same depth. Broad hollows about 8 blocks across carry smaller
     * dips about 3 across; half the ground lies below 0.5 and a tenth above 0.71. The wet-ground
     * shader, wet_ssr.fsh, computes the same field the same way, so its puddles lie where this
     * says.
     */
    public static float depth(float x, float z) {
        return 0.7f * smooth(x / 8f, z / 8f, 0) + 0.3f * smooth(x / 3f, z / 3f, 0x5DEECE66);
    }

    /**
     * The depth above which a hollow holds water. The amount is puddles × setting / 100, and the
     * threshold falls from 1 as its square root grows: amount 1 gives 1 - 0.35 = 0.65, where about
     * a seventh of the ground holds water; amount 2 (full puddles at setting 200) about 0.5. An
     * amount of 0 turns puddles off with 2, above every depth.
     */
    public static float threshold(float puddles, int setting) {
        float amount = puddles * setting / 100f;
        return amount <= 0 ? OFF : 1f - 0.35f * (float) Math.sqrt(amount);
    }

    /**
     * The thresholds for a hollow's rim, middle and foot, rising in that order: the rim is the
     * fill threshold, the middle 0.05 above it and the foot 0.1 above it. Threshold 0.65 gives
     * {0.65, 0.7, 0.75}; while puddles are off all three lie above every depth.
     */
    public static float[] hollowThresholds(float puddles, int setting) {
        float rim = threshold(puddles, setting);
        return new float[] {rim, rim + MIDDLE, rim + FOOT};
    }

    /**
     * Value noise, 0..1: a hashed value at each whole point, blended between the four around with
     * a smoothstep so the field has no creases.
     */
    private static float smooth(float x, float z, int salt) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        float fx = x - ix;
        float fz = z - iz;
        float sx = fx * fx * (3 - 2 * fx);
        float sz = fz * fz * (3 - 2 * fz);
        float a = corner(ix, iz, salt);
        float b = corner(ix + 1, iz, salt);
        float c = corner(ix, iz + 1, salt);
        float d = corner(ix + 1, iz + 1, salt);
        float top = a + (b - a) * sx;
        float bottom = c + (d - c) * sx;
        return top + (bottom - top) * sz;
    }

    /** The hashed value at a whole point, 0..1: its top 24 bits, so the float is exact. */
    private static float corner(int x, int z, int salt) {
        return (hash(x ^ hash(z ^ salt)) >>> 8) * 0x1.0p-24f;
    }

    /**
     * A 32-bit integer hash (xor-shift and multiply, twice). It needs nothing wider than 32 bits,
     * so GLSL 330 computes it bit for bit on uints: wet_ssr.fsh holds the same function.
     */
    private static int hash(int h) {
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        return h;
    }
}
