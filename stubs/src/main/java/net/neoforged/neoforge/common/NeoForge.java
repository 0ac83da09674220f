// Stand-in for NeoForge's NeoForge class (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game bus, on which the game posts its tick, render and sound events. */
public final class NeoForge {
    /**
     * The game bus. The real one lives once per game; here {@code ModLoader.load} replaces it with
     * a fresh one before building a mod, so a test that loads the mod again starts clean.
     */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
