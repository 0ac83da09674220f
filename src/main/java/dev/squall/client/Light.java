package dev.squall.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/** Sky/block light helpers shared by the ground effects. Kept off {@link StormState}. */
public final class Light {

    private Light() {
    }

    /** Day factor shared by all the ground sweeps, dimmed further by storm darkness. */
    public static float day() {
        // sunHeight 0.5 gives the full 1.0. Full darkness multiplies by 0.65, so the floor is 0.12
        // × 0.65 ≈ 0.078.
        return Math.max(0.12f, Math.min(1f, 0.25f + StormState.sunHeight * 1.5f))
                * (1 - 0.35f * StormState.darkness);
    }

    /** Blended 0..1 light at a block, lit by whichever of sky/block light is stronger. */
    public static float bright(int packedLight, float day) {
        // The packed layout puts sky light in bits 20–23 and block light in bits 4–7, each 0..15.
        float sky = ((packedLight >> 20) & 0xf) / 15f;
        float blk = ((packedLight >> 4) & 0xf) / 15f;
        // Block light tops out at 0.8.
        return Math.max(sky * day, blk * 0.8f);
    }

    /**
     * Warm bias: how much block light outweighs sky light, so faces are warmed only where
     * block light actually lights them.
     */
    public static float warm(int packedLight, float day) {
        float sky = ((packedLight >> 20) & 0xf) / 15f;
        float blk = ((packedLight >> 4) & 0xf) / 15f;
        // Block light 15 with sky 0 gives 0.8 × 2.5 = 2, clamped to 1.
        return Math.max(0, Math.min(1, (blk * 0.8f - sky * day * 0.6f) * 2.5f));
    }

    /** Packed world light (sky << 20 | block << 4), the encoding the ground sweeps consume. */
    public static int at(Level level, BlockPos pos) {
        return (level.getBrightness(LightLayer.SKY, pos) << 20)
                | (level.getBrightness(LightLayer.BLOCK, pos) << 4);
    }
}
