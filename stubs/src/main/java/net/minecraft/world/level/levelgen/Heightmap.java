// Stand-in for the game's Heightmap (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.levelgen;

/** Per-column heights a level keeps. */
public final class Heightmap {
    private Heightmap() {
    }

    /** The heightmaps asked for. */
    public enum Types {
        /** One above the highest block that blocks motion or holds fluid (leaves count). */
        MOTION_BLOCKING
    }
}
