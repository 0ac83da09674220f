package dev.squall.client;

import dev.squall.client.gui.SquallSettingsScreen;
import dev.squall.client.render.WetGround;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;
import dev.squall.core.Snow;
import dev.squall.core.Storm;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.biome.Biome;

/** Per-tick client wiring: keybind service and the storm-state machine. */
public final class SquallRuntime {

    /** Darkness easing rate per tick. */
    private static final float DARKNESS_EASE = 0.02f;

    /**
     * Identity of the last seen level. A changed reference marks a fresh world or dimension.
     */
    private static ClientLevel lastLevel;

    private SquallRuntime() {
    }

    // ---- Keybind service -------------------------------------------------

    /** Drain the toggle and settings keybinds. */
    public static void beforeKeybinds() {
        Minecraft mc = Minecraft.getInstance();
        SquallConfig config = SquallClient.config();

        KeyMapping toggle = SquallClient.toggleKey();
        // Every queued press flips and saves, so two presses in one tick cancel out.
        while (toggle != null && toggle.consumeClick()) {
            config.setEnabled(!config.enabled());
            SquallClient.saveConfig();
            if (mc.player != null) {
                Messages.overlay(mc.player,
                        Component.translatable(config.enabled() ? "squall.message.on" : "squall.message.off"));
            }
        }

        KeyMapping settings = SquallClient.settingsKey();
        boolean open = false;
        // Any number of presses in one tick opens the screen once.
        while (settings != null && settings.consumeClick()) {
            open = true;
        }
        if (open) {
            SquallSettingsScreen.open(mc);
        }
    }

    // ---- Storm-state machine ---------------------------------------------

    /** Per-client-tick storm update. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        SquallConfig config = SquallClient.config();

        if (level == null || !config.enabled() || !SkyType.overworld(level)) {
            boolean hadLevel = lastLevel != null;
            // Ground memory is dropped only on leaving a world, not on disabling or changing
            // dimension.
            if (level == null && hadLevel) {
                WetGround.forget();
            }
            // Recorded even while inactive. Re-enabling in the same level is not fresh, so
            // darkness and puddles ease in from zero.
            lastLevel = level;
            StormState.rain = 0.0f;
            StormState.thunder = 0.0f;
            StormState.darkness = 0.0f;
            StormState.wetness = 0.0f;
            StormState.puddles = 0.0f;
            StormState.snow = 0.0f;
            StormState.snowing = false;
            StormState.frost = 0.0f;
            Dew.reset();
            // With puddles at 0, active() is false here, so Footsteps clears its per-entity state.
            Footsteps.tick(mc); // clears short-lived step state while inactive
            StormSounds.tick(mc); // keeps the storm sounds updated while inactive
            return;
        }

        boolean fresh = level != lastLevel;
        lastLevel = level;

        // Partial tick 1.0 reads the full current-tick value.
        StormState.rain = level.getRainLevel(1.0f);
        StormState.thunder = level.getThunderLevel(1.0f);

        float target = Storm.darkness(StormState.rain, StormState.thunder);
        // A fresh level snaps to the target so joining mid-storm does not fade from bright.
        StormState.darkness = fresh
                ? target
                : Storm.ease(StormState.darkness, target, DARKNESS_EASE);

        // Ground water eases too — the player sees puddles build and evaporate, never toggle.
        // A freshly entered world starts wet when already raining.
        if (fresh) {
            StormState.wetness = StormState.rain > 0.5f ? 1.0f : 0.0f;
            StormState.puddles = StormState.rain > 0.5f ? 0.45f : 0.0f;
            StormState.snow = StormState.rain > 0.5f && coldHere(mc) ? 0.45f : 0.0f;
        }
        boolean rainy = rainyHere(mc);
        boolean cold = coldHere(mc);
        // Sun drying saturates at sunHeight 0.4 and is scaled down by rain. sunHeight 0.2 with no
        // rain gives 0.5.
        float sunDry = Math.max(0.0f, Math.min(1.0f, StormState.sunHeight * 2.5f))
                * (1.0f - StormState.rain);
        StormState.wetness = Puddles.wetness(StormState.wetness, StormState.rain, rainy, 0.05f, sunDry);
        StormState.puddles = Puddles.fill(StormState.puddles, StormState.wetness, StormState.rain, StormState.thunder, rainy, 0.05f, sunDry);

        // Snow eases by the same rate as the puddles.
        StormState.snowing = cold && StormState.rain > 0.2f;
        StormState.snow = Snow.cover(StormState.snow, StormState.rain, cold, 0.05f, sunDry);

        // Frost builds in the cold as night falls.
        float frozen = Math.max(0.0f, Math.min(1.0f, -StormState.sunHeight * 3.0f));
        StormState.frost = Snow.frost(StormState.frost, cold, StormState.snowing, frozen, 0.05f);

        // Effects tick after StormState is fully updated for this tick.
        Dew.tick(mc, fresh);
        Drips.tick(mc);
        Footsteps.tick(mc);
        Strikes.tick(mc);
        StormSounds.tick(mc);
    }

    /** Cold biome with precipitation at the player: snow falls. */
    private static boolean coldHere(Minecraft mc) {
        if (mc.player == null) return false;
        Biome biome = mc.level.getBiome(mc.player.blockPosition()).value();
        // The 0.15 split makes coldHere and rainyHere exclusive; biomes without precipitation are
        // neither.
        return biome.hasPrecipitation() && biome.getBaseTemperature() < 0.15f;
    }

    /** Warm biome with precipitation at the player: rain falls. */
    private static boolean rainyHere(Minecraft mc) {
        if (mc.player == null) return false;
        Biome biome = mc.level.getBiome(mc.player.blockPosition()).value();
        return biome.hasPrecipitation() && biome.getBaseTemperature() >= 0.15f;
    }
}
