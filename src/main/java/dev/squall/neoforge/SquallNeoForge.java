package dev.squall.neoforge;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;

import dev.squall.client.SquallClient;
import dev.squall.client.SquallRuntime;
import dev.squall.client.StormSounds;
import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.RainPainter;
import dev.squall.client.render.ShaderSetup;
import dev.squall.client.render.SkyPainter;
import dev.squall.client.render.StormClouds;
import dev.squall.client.render.WetPass;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CloudColorEvent;
import net.neoforged.neoforge.client.event.PlaySoundEvent;
import net.neoforged.neoforge.client.event.RainSplashEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderWeatherEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client entrypoint.
 *
 * <p>Runs the platform bootstraps: {@code SquallClient.init} with the config directory,
 * {@code ShaderSetup.init} with the mod bus, and creates the key bindings, hands them to
 * {@code SquallClient.setKeys} and registers them through the NeoForge registration event.
 * Then subscribes the per-tick and per-frame hooks on the game bus.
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
                (modContainer, parent) ->
                        new SquallSettingsScreen(parent, Minecraft.getInstance().options));

        // The game's tick and frame hooks, one listener each.
        IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(ClientTickEvent.Pre.class, event -> SquallRuntime.beforeKeybinds());
        game.addListener(ClientTickEvent.Post.class, event -> SquallRuntime.tick());
        game.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
            ClientLevel level = event.getLevel();
            float partial = event.getPartialTick();
            // The sun, moon and stars turn together; rain dims the stars with the sky.
            float angle = level.getSunAngle(partial);
            float rainBrightness = 1.0f - level.getRainLevel(partial);
            float starBrightness = level.getStarBrightness(partial) * rainBrightness;
            SkyPainter.setBase(event.getModelViewMatrix());
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Squall sky", main.getColorTextureView(), Optional.empty(),
                    main.getDepthTextureView(), OptionalDouble.empty())) {
                SkyPainter.beforeCelestials(pass, angle, angle, angle, level.getMoonPhase(),
                        rainBrightness, starBrightness, partial);
                SkyPainter.afterCelestials(pass, rainBrightness, starBrightness);
            }
        });
        game.addListener(RenderLevelStageEvent.class, event -> {
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            RenderTarget main = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            WetPass.run(main, event.getCameraPosition(), event.getModelViewMatrix());
            WetPass.runRain(main, event.getCameraPosition(), event.getModelViewMatrix());
        });
        // Squall's rain stands in for the game's only when it replaces it.
        game.addListener(RenderWeatherEvent.class, event -> {
            if (!RainPainter.replacesRain()) return;
            RainPainter.queue(event.getColumns(), event.getCount(), event.getRainLevel());
            event.setCanceled(true);
        });
        game.addListener(RainSplashEvent.class, event -> event.setCanceled(RainPainter.hidesVanillaSplashes()));
        game.addListener(CloudColorEvent.class, event -> event.setColor(StormClouds.tint(event.getColor())));
        game.addListener(PlaySoundEvent.class, event -> {
            // The game's own bolt sounds, placed at the bolt; Squall's thunder plays relative and stays.
            if (StormSounds.handlesStrikes() && !event.getSound().isRelative()
                    && (event.getName().equals(SoundEvents.LIGHTNING_BOLT_THUNDER.getLocation())
                    || event.getName().equals(SoundEvents.LIGHTNING_BOLT_IMPACT.getLocation()))) {
                event.setVolume(0.0f);
            }
            if (!event.getName().equals(SoundEvents.WEATHER_RAIN.getLocation())
                    && !event.getName().equals(SoundEvents.WEATHER_RAIN_ABOVE.getLocation())) return;
            event.setVolume(StormSounds.rainVolume(event.getVolume()));
            event.setPitch(StormSounds.rainPitch(event.getPitch()));
        });
    }

}
