// Stand-in for the game's LightLayer (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level;

/** The two kinds of light: from the sky and from light-giving blocks. */
public enum LightLayer {
    SKY, BLOCK
}
