// Stand-in for the game's BlockStateProperties (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block.state.properties;

/** The side connections of panes, bars and fences. */
public final class BlockStateProperties {
    public static final BooleanProperty NORTH = new BooleanProperty("north", 1);
    public static final BooleanProperty EAST = new BooleanProperty("east", 2);
    public static final BooleanProperty SOUTH = new BooleanProperty("south", 4);
    public static final BooleanProperty WEST = new BooleanProperty("west", 8);

    private BlockStateProperties() {
    }
}
