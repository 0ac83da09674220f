// Stand-in for the game's FenceBlock (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A fence: a post (6/16..10/16) with rails out to each connected side. Its outline is a block tall;
 * what entities bump into stands 1.5 tall, so nothing jumps over it.
 */
public class FenceBlock extends Block {
    public FenceBlock(String name, Properties properties) {
        super(name, properties);
    }

    @Override
    public VoxelShape shape(BlockState state) {
        return parts(state, 1, 6 / 16.0, 15 / 16.0);
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return parts(state, 1.5, 0, 1.5);
    }

    /** The post up to {@code top}, and rails 7/16..9/16 wide from {@code railLow} to {@code railHigh}. */
    private static VoxelShape parts(BlockState state, double top, double railLow, double railHigh) {
        double post0 = 6 / 16.0;
        double post1 = 10 / 16.0;
        double rail0 = 7 / 16.0;
        double rail1 = 9 / 16.0;
        List<AABB> boxes = new ArrayList<>();
        boxes.add(new AABB(post0, 0, post0, post1, top, post1));
        if (state.getValue(BlockStateProperties.NORTH)) {
            boxes.add(new AABB(rail0, railLow, 0, rail1, railHigh, post0));
        }
        if (state.getValue(BlockStateProperties.SOUTH)) {
            boxes.add(new AABB(rail0, railLow, post1, rail1, railHigh, 1));
        }
        if (state.getValue(BlockStateProperties.WEST)) {
            boxes.add(new AABB(0, railLow, rail0, post0, railHigh, rail1));
        }
        if (state.getValue(BlockStateProperties.EAST)) {
            boxes.add(new AABB(post1, railLow, rail0, 1, railHigh, rail1));
        }
        return new VoxelShape(boxes);
    }
}
