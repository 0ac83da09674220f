// Stand-in for the game's Block (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kind of block and what it is made of. It has sixteen states, one per set of the four side
 * connections (north 1, east 2, south 4, west 8), made once and shared, so states compare with ==.
 */
public class Block {
    private final String name;
    private final Properties properties;
    private final BlockState[] states = new BlockState[16];

    public Block(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
        for (int sides = 0; sides < states.length; sides++) {
            states[sides] = new BlockState(this, sides);
        }
    }

    /** Whether a face of the shape covers the whole face: true for a slab's DOWN, false for its UP. */
    public static boolean isFaceFull(VoxelShape shape, Direction side) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape.getFaceShape(side), BooleanOp.ONLY_FIRST);
    }

    /** The state with no side connected. */
    public BlockState defaultBlockState() {
        return states[0];
    }

    /** Stand-in only: the shared state with these connections (north 1, east 2, south 4, west 8). */
    public BlockState stateWith(int sides) {
        return states[sides];
    }

    /** Stand-in only, read by BlockState: the outline of a state. */
    public VoxelShape shape(BlockState state) {
        return properties.shape;
    }

    /** Stand-in only, read by BlockState: what entities bump into; the outline unless set apart. */
    public VoxelShape collisionShape(BlockState state) {
        return properties.collision != null ? properties.collision : properties.shape;
    }

    /** Stand-in only, read by BlockState. */
    public boolean hasTag(TagKey<Block> tag) {
        return properties.tags.contains(tag);
    }

    /** Stand-in only, read by BlockState. */
    public FluidState fluid() {
        return properties.fluid;
    }

    /** Stand-in only, read by BlockState. */
    public SoundType soundType() {
        return properties.sound;
    }

    /** Stand-in only, read by BlockState: the light the block gives, 0..15. */
    public int lightEmission() {
        return properties.light;
    }

    /** Stand-in only, read by BlockState. */
    public MapColor mapColor() {
        return properties.color;
    }

    /** Stand-in only, read by BlockState: whether the block hides what is behind it and stops light. */
    public boolean occludes() {
        return properties.occludes;
    }

    /** Stand-in only, read by BlockState. */
    public boolean isAir() {
        return properties.air;
    }

    @Override
    public String toString() {
        return name;
    }

    /** What a block is made of; each setter returns the same properties. */
    public static final class Properties {
        private VoxelShape shape = Shapes.block();
        private VoxelShape collision;
        private Set<TagKey<Block>> tags = Set.of();
        private FluidState fluid = FluidState.EMPTY;
        private SoundType sound = SoundType.STONE;
        private int light;
        private MapColor color = MapColor.NONE;
        private boolean occludes = true;
        private boolean air;

        public static Properties of() {
            return new Properties();
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties collision(VoxelShape collision) {
            this.collision = collision;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) {
            this.tags = Set.of(tags);
            return this;
        }

        public Properties fluid(FluidState fluid) {
            this.fluid = fluid;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        public Properties light(int light) {
            this.light = light;
            return this;
        }

        public Properties color(MapColor color) {
            this.color = color;
            return this;
        }

        /** Lets the view and light through: glass, leaves, plants. */
        public Properties seeThrough() {
            this.occludes = false;
            return this;
        }

        /** Nothing at all: empty, see-through and air. */
        public Properties air() {
            this.air = true;
            this.occludes = false;
            this.shape = Shapes.empty();
            return this;
        }
    }
}
