// Stand-in for the game's Biome (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.biome;

/** A climate: its temperature (below 0.15 it snows) and whether anything falls from the sky. */
public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;

    public Biome(float baseTemperature, boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    @Override
    public String toString() {
        return "Biome{temperature=" + baseTemperature + ", precipitation=" + hasPrecipitation + "}";
    }
}
