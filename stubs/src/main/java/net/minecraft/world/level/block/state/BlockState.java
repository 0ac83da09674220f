// Stand-in for the game's BlockState (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block.state;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block with its side connections. Each block makes its states once, so equal states are the
 * same object. Shapes depend on the state alone: the level and position may be null.
 */
public final class BlockState {
    private static final BooleanProperty[] SIDES = {
        BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST
    };

    private final Block block;
    /** The connections as bits: north 1, east 2, south 4, west 8. */
    private final int sides;
    private VoxelShape shape;
    private VoxelShape collision;

    /** Made by {@link Block} only; get states from it. */
    public BlockState(Block block, int sides) {
        this.block = block;
        this.sides = sides;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public SoundType getSoundType() {
        return block.soundType();
    }

    public FluidState getFluidState() {
        return block.fluid();
    }

    public int getLightEmission() {
        return block.lightEmission();
    }

    public boolean canOcclude() {
        return block.occludes();
    }

    public MapColor getMapColor(ClientLevel level, BlockPos pos) {
        return block.mapColor();
    }

    public Boolean getValue(BooleanProperty property) {
        return (sides & property.bit()) != 0;
    }

    /** The shared state that differs only in this property. */
    public BlockState setValue(BooleanProperty property, Boolean value) {
        return block.stateWith(value ? sides | property.bit() : sides & ~property.bit());
    }

    public VoxelShape getShape(ClientLevel level, BlockPos pos) {
        if (shape == null) {
            shape = block.shape(this);
        }
        return shape;
    }

    public VoxelShape getCollisionShape(ClientLevel level, BlockPos pos) {
        if (collision == null) {
            collision = block.collisionShape(this);
        }
        return collision;
    }

    /** Whether what entities bump into is exactly the full block: true for stone, false for a slab or fence. */
    public boolean isCollisionShapeFullBlock(ClientLevel level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.ONLY_FIRST)
                && !Shapes.joinIsNotEmpty(shape, Shapes.block(), BooleanOp.ONLY_FIRST);
    }

    /** Whether the collision shape covers the whole face on that side: a stair's DOWN face does, its UP does not. */
    public boolean isFaceSturdy(ClientLevel level, BlockPos pos, Direction side) {
        return Block.isFaceFull(getCollisionShape(level, pos), side);
    }

    /** The block's name, then its connected sides: "glass_pane[north,south]". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(block.toString());
        String separator = "[";
        for (BooleanProperty side : SIDES) {
            if (getValue(side)) {
                text.append(separator).append(side.name());
                separator = ",";
            }
        }
        return sides == 0 ? text.toString() : text.append(']').toString();
    }
}
