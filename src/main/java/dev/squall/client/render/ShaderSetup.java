/*
 * Offers an init hook for the mod event bus that does nothing.
 */
package dev.squall.client.render;

import net.neoforged.bus.api.IEventBus;

public final class ShaderSetup {
    private ShaderSetup() {}

    public static void init(IEventBus modBus) {}
}
