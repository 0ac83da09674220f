// Stand-in for NeoForge's mod loader (NeoForge cannot be had here): builds one mod as the loader would.
package net.neoforged.fml;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Loads a mod's entry class on the client: a fresh game bus, its own mod bus and container. */
public final class ModLoader {
    private ModLoader() {
    }

    /**
     * Builds the {@code @Mod} class through its {@code (IEventBus, ModContainer)} constructor, then
     * posts {@link RegisterKeyMappingsEvent} on its mod bus so its keys join
     * {@code Minecraft.getInstance().options}. A class whose {@code dist} leaves out the client is
     * skipped (null). Needs {@code Minecraft.start} first.
     */
    public static ModContainer load(String modClassName) {
        try {
            Class<?> modClass = Class.forName(modClassName);
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) {
                throw new IllegalArgumentException(modClassName + " has no @Mod");
            }
            if (mod.dist().length > 0 && !Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                return null;
            }
            // The real game bus lives once per game; a fresh one per load keeps loads apart.
            NeoForge.EVENT_BUS = BusBuilder.builder().build();
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(mod.value());
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
            return container;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load mod " + modClassName, e);
        }
    }
}
