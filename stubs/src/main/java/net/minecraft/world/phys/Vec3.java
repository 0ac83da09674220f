// Stand-in for the game's Vec3 (the game cannot be had here): only what Squall calls.
package net.minecraft.world.phys;

/** A point or a direction in the world. */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
