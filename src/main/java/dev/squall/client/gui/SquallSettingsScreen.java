/*
 * Builds the mod's settings menu as rows of paired widgets under section headers, each widget
 * reading its starting value from the config returned by SquallClient.config() and pushing every
 * change back through a setter the moment it is clicked or dragged. Toggles are buttons that flip
 * a boolean and relabel themselves; sliders are ValueSlider instances that map the slider's 0 to 1
 * position onto an integer range snapped to a step. The config is saved when the screen is
 * removed, and the reset button restores defaults and then opens a fresh copy of this screen.
 * Sub-screens are shown through ScreenOpener.
 */
package dev.squall.client.gui;

import dev.squall.client.SquallClient;
import dev.squall.config.SquallConfig;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The mod's menu: every setting laid out as toggles and sliders, written straight onto
 * {@link SquallConfig} the moment it changes.
 */
public final class SquallSettingsScreen extends SquallOptionsScreen {
    /**
     * Shared width of every toggle, button and slider built here, so the two widgets in a row are
     * the same size.
     */
    private static final int WIDTH = 150;
    private static final int HEIGHT = 20;

    public SquallSettingsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("squall.options.title"));
    }

    /** Opens the menu with no screen to return to. */
    public static void open(Minecraft client) {
        ScreenOpener.open(client, new SquallSettingsScreen(null, client.options));
    }

    @Override
    protected void addOptions() {
        // Every getter and setter below is bound to this one config instance, and the lambdas keep
        // using it after addOptions returns.
        SquallConfig config = SquallClient.config();

        // Strength runs from 10 to 200 in steps of 10; a stored 100 starts the knob at (100 - 10)
        // / 190, about 0.47 along.
        addRow(toggle("squall.options.enabled", config::enabled, config::setEnabled),
                slider("squall.options.strength", 10, 200, 10, config.strength(),
                        config::setStrength, SquallSettingsScreen::percent));

        addHeader(Component.translatable("squall.options.section.sky"));
        addRow(toggle("squall.options.storm_sky", config::stormSky, config::setStormSky),
                 toggle("squall.options.rain_haze", config::rainHaze, config::setRainHaze));
        addRow(toggle("squall.options.light_glow", config::lightGlow, config::setLightGlow),
                 toggle("squall.options.dark_edges", config::darkEdges, config::setDarkEdges));

        addHeader(Component.translatable("squall.options.section.lightning"));
        addRow(toggle("squall.options.cloud_flashes", config::cloudFlashes, config::setCloudFlashes),
                slider("squall.options.flash_frequency", 0, 200, 10, config.flashFrequency(),
                        config::setFlashFrequency, SquallSettingsScreen::percentOrOff));
        // Passes null for the second widget of this row.
        addRow(toggle("squall.options.close_strikes", config::closeStrikes, config::setCloseStrikes), null);

        addHeader(Component.translatable("squall.options.section.rain"));
        addRow(toggle("squall.options.realistic_rain", config::realisticRain, config::setRealisticRain),
                slider("squall.options.rain_density", 20, 200, 10, config.rainDensity(),
                        config::setRainDensity, SquallSettingsScreen::percent));
        addRow(toggle("squall.options.splashes", config::splashes, config::setSplashes),
                 toggle("squall.options.wet_ground", config::wetGround, config::setWetGround));
        // The quality slider has only three positions, 0, 1 and 2, which quality() labels low,
        // medium and high.
        addRow(slider("squall.options.puddles", 0, 200, 10, config.puddles(),
                        config::setPuddles, SquallSettingsScreen::percentOrOff),
                slider("squall.options.quality", 0, 2, 1, config.quality(),
                        config::setQuality, SquallSettingsScreen::quality));
        addRow(toggle("squall.options.rain_on_windows", config::rainOnWindows, config::setRainOnWindows),
                 toggle("squall.options.wet_walls", config::wetWalls, config::setWetWalls));
        addRow(toggle("squall.options.wet_leaves", config::wetLeaves, config::setWetLeaves),
                 toggle("squall.options.drips", config::drips, config::setDrips));
        addRow(toggle("squall.options.splashing_steps", config::splashingSteps, config::setSplashingSteps),
                 toggle("squall.options.block_reflections", config::blockReflections, config::setBlockReflections));

        addHeader(Component.translatable("squall.options.section.snow"));
        addRow(toggle("squall.options.snow_cover", config::snowCover, config::setSnowCover),
                 toggle("squall.options.frosted_windows", config::frostedWindows, config::setFrostedWindows));

        addHeader(Component.translatable("squall.options.section.sound"));
        addRow(toggle("squall.options.storm_sounds", config::stormSounds, config::setStormSounds),
                 toggle("squall.options.drip_sounds", config::dripSounds, config::setDripSounds));

        addHeader(Component.translatable("squall.options.section.other"));
        addRow(keyBindsButton(), resetButton(config));
    }

    @Override
    public void removed() {
        // By the time this runs, the setters have already written each change into the config, so
        // saving here only persists values that are already live.
        super.removed();
        // Save the settings once the menu closes.
        SquallClient.saveConfig();
    }

    private AbstractWidget keyBindsButton() {
        // Passes this screen and the options to KeyBinds.screen and shows whatever screen it
        // returns.
        return Button.builder(Component.translatable("squall.options.keys"), button ->
                ScreenOpener.open(minecraft, KeyBinds.screen(this, options))).width(WIDTH)
                .tooltip(Tooltip.create(Component.translatable("squall.options.keys.tooltip"))).build();
    }

    private AbstractWidget resetButton(SquallConfig config) {
        return Button.builder(Component.translatable("squall.options.reset"), button -> {
            // Defaults are written first so that the new screen's addOptions reads them when it
            // builds its widgets; lastScreen is carried over so the rebuilt menu keeps the same
            // screen to return to.
            config.resetToDefaults();
            // Rebuild so every slider visibly settles where its default sits.
            ScreenOpener.open(minecraft, new SquallSettingsScreen(lastScreen, options));
        }).width(WIDTH).tooltip(Tooltip.create(Component.translatable("squall.options.reset.tooltip"))).build();
    }

    private static Component percent(int value) {
        return Component.literal(value + "%");
    }

    private static Component quality(int value) {
        // Any value other than 0 or 1 reads as high.
        String key = switch (value) {
            case 0 -> "low";
            case 1 -> "medium";
            default -> "high";
        };
        return Component.translatable("squall.options.quality." + key);
    }

    /** A percentage where zero reads as "Off". */
    private static Component percentOrOff(int value) {
        // Zero uses the game's own "options.off" text rather than "0%".
        return value == 0 ? Component.translatable("options.off") : Component.literal(value + "%");
    }

    /** A boolean setting as a button that flips between "name: ON" and "name: OFF". */
    private static AbstractWidget toggle(String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        // The setter receives the negation of what the getter reports now, and the label is then
        // rebuilt from the getter again, so the button always shows what the config holds rather
        // than a copy kept in the button.
        return Button.builder(toggleLabel(key, getter.getAsBoolean()), button -> {
            setter.accept(!getter.getAsBoolean());
            button.setMessage(toggleLabel(key, getter.getAsBoolean()));
        }).width(WIDTH).tooltip(Tooltip.create(Component.translatable(key + ".tooltip"))).build();
    }

    private static Component toggleLabel(String key, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off");
        // The game's "options.generic_value" key joins the caption and the state as "name: value".
        return Component.translatable("options.generic_value", Component.translatable(key), state);
    }

    /** Painted as "name: value" like the game's own sliders, and clamps/steps the way a slider should. */
    private static AbstractWidget slider(String key, int min, int max, int step, int initial,
                                         IntConsumer onChange, IntFunction<Component> format) {
        return new ValueSlider(key, min, max, step, initial, onChange, format);
    }

    private static final class ValueSlider extends AbstractSliderButton {
        private final String captionKey;
        private final int min;
        private final int max;
        private final int step;
        private final IntConsumer onChange;
        private final IntFunction<Component> format;

        ValueSlider(String captionKey, int min, int max, int step, int initial,
                    IntConsumer onChange, IntFunction<Component> format) {
            // The superclass gets an empty message and a position normalised to 0 to 1; for
            // puddles (0 to 200) a stored 50 gives 0.25.
            super(0, 0, WIDTH, HEIGHT, Component.empty(), (initial - min) / (double) (max - min));
            this.captionKey = captionKey;
            this.min = min;
            this.max = max;
            this.step = step;
            this.onChange = onChange;
            this.format = format;
            setTooltip(Tooltip.create(Component.translatable(captionKey + ".tooltip")));
            // Needed so the label shows the starting value, because the superclass constructor was
            // handed an empty message.
            updateMessage();
        }

        /** The slider position snapped to its {@code step} and clamped to the range. */
        private int current() {
            // Traced for the range 10 to 200 with step 10 at position 0.5: raw is 10 + round(95) =
            // 105, (105 - 10) / 10 = 9.5 rounds to 10, giving 10 + 100 = 110. The final clamp
            // keeps a step-rounded value inside min..max.
            int raw = min + (int) Math.round(value * (max - min));
            int snapped = min + Math.round((raw - min) / (float) step) * step;
            return Math.max(min, Math.min(max, snapped));
        }

        @Override
        protected void updateMessage() {
            // format turns the snapped integer into text, here percent, percentOrOff or quality.
            setMessage(Component.translatable("options.generic_value",
                    Component.translatable(captionKey), format.apply(current())));
        }

        @Override
        protected void applyValue() {
            int snapped = current();
            // Writing the snapped fraction back into value makes the knob jump onto the step, so
            // its position matches what is stored: 110 in the 10 to 200 range becomes (110 - 10) /
            // 190, about 0.53. onChange only ever sees min plus a multiple of step.
            value = (snapped - min) / (double) (max - min);
            onChange.accept(snapped);
        }
    }
}
