// Stand-in for the game's ParticleTypes (the game cannot be had here): only what Squall calls.
package net.minecraft.core.particles;

/** The particle kinds Squall and the game add. */
public final class ParticleTypes {
    public static final ParticleOptions DRIPPING_WATER = new ParticleOptions("dripping_water");
    /** A rain splash on the ground, added by the game while it rains. */
    public static final ParticleOptions RAIN = new ParticleOptions("rain");

    private ParticleTypes() {
    }
}
