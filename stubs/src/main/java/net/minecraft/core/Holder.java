// Stand-in for the game's Holder (the game cannot be had here): only what Squall calls.
package net.minecraft.core;

/** Holds a registered value, such as the biome of a column. */
public record Holder<T>(T value) {
}
