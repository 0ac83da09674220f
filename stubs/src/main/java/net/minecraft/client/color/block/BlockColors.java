// Stand-in for the game's BlockColors (the game cannot be had here): only what Squall calls.
package net.minecraft.client.color.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Which blocks the world tints: grass and leaves, by the biome's temperature. */
public final class BlockColors {
    /**
     * Greener and bluer in the cold, yellower in the warmth, the temperature clamped to 0..1:
     * 0.8 gives red 64 + 80 × 0.8 = 128, green 144 + 32 × 0.8 = 170, blue 112 − 80 × 0.8 = 48,
     * so 0x80AA30.
     */
    private static final BlockTintSource FOLIAGE = (state, level, pos) -> {
        float t = Math.max(0.0f, Math.min(1.0f, level.getBiome(pos).value().getBaseTemperature()));
        int red = Math.round(64 + 80 * t);
        int green = Math.round(144 + 32 * t);
        int blue = Math.round(112 - 80 * t);
        return red << 16 | green << 8 | blue;
    };

    /** The tint of grass and leaves; null for every other block. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return state.is(BlockTags.LEAVES) || state.is(Blocks.GRASS_BLOCK) ? FOLIAGE : null;
    }
}
