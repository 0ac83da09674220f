package dev.squall.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.dimension.DimensionType;

/** Squall styles only the overworld. */
public final class SkyType {

    private SkyType() {
    }

    /** Whether this level uses the overworld skybox. */
    public static boolean overworld(ClientLevel level) {
        // Compares the skybox, not the dimension, so any level drawn with the overworld sky
        // qualifies.
        return level.dimensionType().skybox() == DimensionType.Skybox.OVERWORLD;
    }
}
