// Stand-in for the game's IronBarsBlock (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Iron bars and glass panes: a thin post (7/16..9/16) with an arm out to each connected side. */
public class IronBarsBlock extends Block {
    private static final double LOW = 7 / 16.0;
    private static final double HIGH = 9 / 16.0;

    public IronBarsBlock(String name, Properties properties) {
        super(name, properties);
    }

    /** A pane joined north only is the post plus z 0..7/16. */
    @Override
    public VoxelShape shape(BlockState state) {
        List<AABB> boxes = new ArrayList<>();
        boxes.add(new AABB(LOW, 0, LOW, HIGH, 1, HIGH));
        if (state.getValue(BlockStateProperties.NORTH)) {
            boxes.add(new AABB(LOW, 0, 0, HIGH, 1, LOW));
        }
        if (state.getValue(BlockStateProperties.SOUTH)) {
            boxes.add(new AABB(LOW, 0, HIGH, HIGH, 1, 1));
        }
        if (state.getValue(BlockStateProperties.WEST)) {
            boxes.add(new AABB(0, 0, LOW, LOW, 1, HIGH));
        }
        if (state.getValue(BlockStateProperties.EAST)) {
            boxes.add(new AABB(HIGH, 0, LOW, 1, 1, HIGH));
        }
        return new VoxelShape(boxes);
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return shape(state);
    }
}
