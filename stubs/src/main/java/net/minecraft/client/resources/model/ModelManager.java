// Stand-in for the game's ModelManager (the game cannot be had here): only what Squall calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

/** Holds the block models; a resource reload replaces them. */
public final class ModelManager {
    private BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    /** The same set until {@link #reload()}. */
    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }

    /** Stand-in only: a resource reload, after which a new set is handed out. */
    public void reload() {
        blockStateModelSet = new BlockStateModelSet();
    }
}
