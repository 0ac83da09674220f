// Stand-in for the game's BlockTintSource (the game cannot be had here): only what Squall calls.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Colours a block from where it stands. */
public interface BlockTintSource {
    /** 0xRRGGBB. */
    int colorInWorld(BlockState state, ClientLevel level, BlockPos pos);
}
