package dev.squall.neoforge;

import dev.squall.client.SquallClient;
import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.ShaderSetup;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * NeoForge client entrypoint.
 *
 * <p>Runs the platform bootstraps: {@code SquallClient.init} with the config directory,
 * {@code ShaderSetup.init} with the mod bus, and creates the key bindings, hands them to
 * {@code SquallClient.setKeys} and registers them through the NeoForge registration event.
 */
@Mod(value = "squall", dist = Dist.CLIENT)
public final class SquallNeoForge {

    /**
     * NeoForge builds this only on the physical client, because of dist = Dist.CLIENT, and
     * supplies the mod bus and container.
     */
    public SquallNeoForge(IEventBus modBus, ModContainer container) {
        // Bootstraps, in order: client init first, then shader setup on the mod bus.
        SquallClient.init(FMLPaths.CONFIGDIR.get());
        ShaderSetup.init(modBus);

        // Create the key bindings and hand them to the client.
        final KeyMapping toggle = SquallClient.createToggleKey();
        final KeyMapping settings = SquallClient.createSettingsKey();
        SquallClient.setKeys(toggle, settings);

        // The listener captures the same two instances passed to setKeys, so the bindings the game
        // registers are the ones the client reads. It runs later, when the mod bus fires the
        // event, not during this constructor.
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> {
            event.register(toggle);
            event.register(settings);
        });
        // Wire the Mods settings-page entry through NeoForge's config screen
        // factory.
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) (modContainer, parent) ->
                        new SquallSettingsScreen(parent, Minecraft.getInstance().options));
    }

}
