package dev.squall.client;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;

/** Thin hook over the platform's key-mapping helper (isolating the upstream API shape). */
public final class KeyRegistrar {

    private KeyRegistrar() {
    }

    public static KeyMapping register(KeyMapping mapping) {
        // Squall's key bindings all pass through this single call.
        return KeyMappingHelper.registerKeyMapping(mapping);
    }
}
