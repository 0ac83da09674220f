// Stand-in for the game's BlockStateModel (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** A block state's model: its parts, the same whatever the random source. */
public final class BlockStateModel {
    private final List<BlockStateModelPart> parts;

    public BlockStateModel(List<BlockStateModelPart> parts) {
        this.parts = parts;
    }

    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }
}
