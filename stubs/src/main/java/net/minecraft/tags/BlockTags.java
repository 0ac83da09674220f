// Stand-in for the game's BlockTags (the game cannot be had here): only what Squall calls.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** The block tags Squall asks about. */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = TagKey.create("leaves");
    public static final TagKey<Block> DIRT = TagKey.create("dirt");
    public static final TagKey<Block> SAND = TagKey.create("sand");
    public static final TagKey<Block> WOOL = TagKey.create("wool");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = TagKey.create("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_AXE = TagKey.create("mineable/axe");
    public static final TagKey<Block> IMPERMEABLE = TagKey.create("impermeable");

    private BlockTags() {
    }
}
