// Stand-in for the game's FluidTags (the game cannot be had here): only what Squall calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.FluidState;

/** The fluid tags Squall asks about. */
public final class FluidTags {
    public static final TagKey<FluidState> WATER = TagKey.create("water");

    private FluidTags() {
    }
}
