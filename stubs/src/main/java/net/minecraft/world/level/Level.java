// Stand-in for the game's Level (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A world; the client's is {@link net.minecraft.client.multiplayer.ClientLevel}, which does the work. */
public abstract class Level {
    /** The light of one kind at a block, 0..15. */
    public abstract int getBrightness(LightLayer layer, BlockPos pos);

    /** The overworld's time of day in ticks, which every dimension's sky follows. */
    public abstract long getOverworldClockTime();
}
