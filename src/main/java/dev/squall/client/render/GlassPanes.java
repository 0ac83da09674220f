package dev.squall.client.render;

import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The panes that count as glass, recognised by their block type and glass sound instead of a list.
 */
final class GlassPanes {
    private GlassPanes() {
    }

    /** An iron-bars block with the glass sound. */
    static boolean is(BlockState state) {
        // Iron bars share this block type, so the glass sound is what separates panes from bars.
        return state.getBlock() instanceof IronBarsBlock && state.getSoundType() == SoundType.GLASS;
    }
}
