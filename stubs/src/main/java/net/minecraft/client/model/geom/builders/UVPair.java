// Stand-in for the game's UVPair (the game cannot be had here): only what Squall calls.
package net.minecraft.client.model.geom.builders;

/** A u, v pair packed in a long: u's float bits in the high 32 bits, v's in the low 32. */
public final class UVPair {
    private UVPair() {
    }

    public static long pack(float u, float v) {
        return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
