// Stand-in for the game's Blocks (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The blocks Squall names and the few the example and tests build with. */
public final class Blocks {
    public static final Block AIR = new Block("air", Properties.of().air());
    public static final Block STONE = new Block("stone", Properties.of()
            .tags(BlockTags.MINEABLE_WITH_PICKAXE).color(MapColor.STONE));
    public static final Block DIRT = new Block("dirt", Properties.of()
            .tags(BlockTags.DIRT).sound(SoundType.GRAVEL).color(MapColor.DIRT));
    public static final Block GRASS_BLOCK = new Block("grass_block", Properties.of()
            .tags(BlockTags.DIRT).sound(SoundType.GRASS).color(MapColor.GRASS));
    public static final Block SAND = new Block("sand", Properties.of()
            .tags(BlockTags.SAND).sound(SoundType.SAND).color(MapColor.SAND));
    /** Still water: nothing to bump into, a full water fluid. */
    public static final Block WATER = new Block("water", Properties.of()
            .shape(Shapes.empty()).fluid(FluidState.WATER).seeThrough().color(MapColor.WATER));
    public static final Block OAK_LEAVES = new Block("oak_leaves", Properties.of()
            .tags(BlockTags.LEAVES).sound(SoundType.GRASS).seeThrough().color(MapColor.PLANT));
    public static final Block GLASS = new Block("glass", Properties.of()
            .tags(BlockTags.IMPERMEABLE).sound(SoundType.GLASS).seeThrough());
    public static final Block GLASS_PANE = new IronBarsBlock("glass_pane", Properties.of()
            .sound(SoundType.GLASS).seeThrough());
    public static final Block IRON_BARS = new IronBarsBlock("iron_bars", Properties.of()
            .tags(BlockTags.MINEABLE_WITH_PICKAXE).sound(SoundType.METAL).seeThrough().color(MapColor.METAL));
    /** Facing east: a bottom half, and the upper half over x 0.5..1. */
    public static final Block OAK_STAIRS = new Block("oak_stairs", Properties.of()
            .shape(new VoxelShape(List.of(new AABB(0, 0, 0, 1, 0.5, 1), new AABB(0.5, 0.5, 0, 1, 1, 1))))
            .tags(BlockTags.MINEABLE_WITH_AXE).sound(SoundType.WOOD).color(MapColor.WOOD));
    /** A bottom slab. */
    public static final Block STONE_SLAB = new Block("stone_slab", Properties.of()
            .shape(Shapes.box(0, 0, 0, 1, 0.5, 1)).tags(BlockTags.MINEABLE_WITH_PICKAXE).color(MapColor.STONE));
    public static final Block OAK_FENCE = new FenceBlock("oak_fence", Properties.of()
            .tags(BlockTags.MINEABLE_WITH_AXE).sound(SoundType.WOOD).seeThrough().color(MapColor.WOOD));
    /** Closed, running along x; bumped into up to 1.5. */
    public static final Block OAK_FENCE_GATE = new FenceGateBlock("oak_fence_gate", Properties.of()
            .shape(Shapes.box(0, 0, 6 / 16.0, 1, 1, 10 / 16.0))
            .collision(Shapes.box(0, 0, 6 / 16.0, 1, 1.5, 10 / 16.0))
            .tags(BlockTags.MINEABLE_WITH_AXE).sound(SoundType.WOOD).seeThrough().color(MapColor.WOOD));
    public static final Block WHITE_WOOL = new Block("white_wool", Properties.of()
            .tags(BlockTags.WOOL).sound(SoundType.WOOL).color(MapColor.SNOW));
    /** Gives light 14 and nothing to bump into. */
    public static final Block TORCH = new Block("torch", Properties.of()
            .shape(Shapes.box(6 / 16.0, 0, 6 / 16.0, 10 / 16.0, 10 / 16.0, 10 / 16.0))
            .collision(Shapes.empty()).light(14).sound(SoundType.WOOD).seeThrough());
    public static final Block OAK_PLANKS = new Block("oak_planks", Properties.of()
            .tags(BlockTags.MINEABLE_WITH_AXE).sound(SoundType.WOOD).color(MapColor.WOOD));
    public static final Block OAK_LOG = new Block("oak_log", Properties.of()
            .tags(BlockTags.MINEABLE_WITH_AXE).sound(SoundType.WOOD).color(MapColor.WOOD));
    /** One snow layer: an outline 2/16 high, too thin to stand on. */
    public static final Block SNOW = new Block("snow", Properties.of()
            .shape(Shapes.box(0, 0, 0, 1, 2 / 16.0, 1)).collision(Shapes.empty())
            .sound(SoundType.SNOW).seeThrough().color(MapColor.SNOW));
    /** A full outline that entities sink into. */
    public static final Block POWDER_SNOW = new Block("powder_snow", Properties.of()
            .collision(Shapes.empty()).sound(SoundType.SNOW).seeThrough().color(MapColor.SNOW));
    public static final Block SNOW_BLOCK = new Block("snow_block", Properties.of()
            .sound(SoundType.SNOW).color(MapColor.SNOW));
    public static final Block MOSS_BLOCK = new Block("moss_block", Properties.of()
            .sound(SoundType.GRASS).color(MapColor.PLANT));
    /** Short grass, the one TallGrassBlock. */
    public static final Block SHORT_GRASS = new TallGrassBlock("short_grass", plant(13 / 16.0));
    public static final Block TALL_GRASS = new Block("tall_grass", plant(1));
    public static final Block LARGE_FERN = new Block("large_fern", plant(1));

    private Blocks() {
    }

    /** A plant: an outline 2/16 in from the sides up to {@code height}, nothing to bump into. */
    private static Properties plant(double height) {
        return Properties.of().shape(Shapes.box(2 / 16.0, 0, 2 / 16.0, 14 / 16.0, height, 14 / 16.0))
                .collision(Shapes.empty()).sound(SoundType.GRASS).seeThrough().color(MapColor.PLANT);
    }
}
