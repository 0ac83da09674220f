// Stand-in for the game's Mth (the game cannot be had here): only what Squall calls.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** The value held to [min, max]: clamp(1.4, 0, 1) is 1. */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A well-mixed 64-bit hash of a block position, the same for the same x, y, z: neighbouring
     * blocks get unrelated bits.
     */
    public static long getSeed(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }
}
