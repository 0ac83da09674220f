// Stand-in for the game's HitResult (the game cannot be had here): only what Squall calls.
package net.minecraft.world.phys;

/** What the crosshair points at. */
public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** The kinds of thing a look can hit. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
