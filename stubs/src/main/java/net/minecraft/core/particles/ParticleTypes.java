// Stand-in for the game's ParticleTypes (the game cannot be had here): only what Squall calls.
package net.minecraft.core.particles;

/** The particle kinds Squall adds. */
public final class ParticleTypes {
    public static final ParticleOptions DRIPPING_WATER = new ParticleOptions("dripping_water");

    private ParticleTypes() {
    }
}
