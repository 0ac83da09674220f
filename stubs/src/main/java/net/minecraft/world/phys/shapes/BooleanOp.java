// Stand-in for the game's BooleanOp (the game cannot be had here): only what Squall calls.
package net.minecraft.world.phys.shapes;

/** How two shapes combine at a point, given whether each one fills it. */
@FunctionalInterface
public interface BooleanOp {
    /** Inside the first shape but not the second. */
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
