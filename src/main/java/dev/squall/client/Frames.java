package dev.squall.client;

import net.minecraft.client.Minecraft;

/** Frame timing helpers for the client. */
public final class Frames {

    private Frames() {
    }

    /** Partial tick in [0, 1] between the last two ticks. */
    public static float partialTick(Minecraft mc) {
        // Reads the client's shared delta tracker; nothing is cached here.
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }
}
