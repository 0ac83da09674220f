// Stand-in for the game's FluidState (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.material;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** The fluid a block holds: none, or still water. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0);
    /** Still water, a full 8 of 8. */
    public static final FluidState WATER = new FluidState(FluidTags.WATER, 8);

    private final TagKey<FluidState> tag;
    /** How full the block is, in eighths. */
    private final int amount;

    private FluidState(TagKey<FluidState> tag, int amount) {
        this.tag = tag;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean is(TagKey<FluidState> tag) {
        return this.tag == tag && !isEmpty();
    }

    /**
     * The surface height inside the block, 0..1: the same fluid above fills the block to 1,
     * otherwise eight eighths stand at 8/9 (about 0.89), leaving room for the surface.
     */
    public float getHeight(ClientLevel level, BlockPos pos) {
        if (isEmpty()) {
            return 0;
        }
        return level.getFluidState(pos.above()).is(tag) ? 1 : amount / 9.0F;
    }
}
