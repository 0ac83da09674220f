// Stand-in for the game's BooleanProperty (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block.state.properties;

/** A yes-or-no property of a block state, kept as one bit of the state. */
public record BooleanProperty(String name, int bit) {
}
