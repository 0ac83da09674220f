// Stand-in for the game's ParticleOptions (the game cannot be had here): only what Squall calls.
package net.minecraft.core.particles;

/** A kind of particle, known by its name. */
public final class ParticleOptions {
    private final String name;

    public ParticleOptions(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
