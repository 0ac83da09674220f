// Stand-in for the game's DimensionType (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.dimension;

/** What kind of world a level is; here only which sky it draws. */
public record DimensionType(Skybox skybox) {
    /** The skies a level can draw. */
    public enum Skybox {
        NONE, OVERWORLD, END
    }
}
