/*
 * Drives Squall's settings screen through the Game harness and checks its labels, its config
 * changes and where it goes back to. The screen is opened either by the "settings" key or by the
 * mod's IConfigScreenFactory over a parent screen. The helpers find widgets by their shown label,
 * then press buttons or drag slider knobs, and the tests read SquallClient.config() right after
 * each change. Done writes squall.json and returns to the parent. Reset to Defaults opens a new
 * screen that still returns to the first one's parent.
 */
package dev.squall.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.SquallClient;
import dev.squall.config.SquallConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsScreenTest {
    /**
     * JUnit gives each test method its own empty directory, so a squall.json saved by one test is
     * never read by another.
     */
    @TempDir
    Path dir;

    @Test
    void theSettingsKeyAndTheModsPageOpenTheScreenInEnglish() {
        Game game = Game.storm(dir);
        game.key("settings").click();
        // One tick runs before the screen is read, so the key press has been handled by then.
        game.run(1);
        Screen screen = game.mc.gui.screen();
        assertTrue(screen instanceof SquallSettingsScreen);
        // containsAll ignores order and extra widgets, so this checks only that each expected
        // label is present; the message supplier prints the actual labels when it fails.
        List<String> labels = screen.children().stream().map(w -> w.getMessage().getString()).toList();
        assertTrue(labels.containsAll(List.of("Squall: ON", "Strength: 100%", "Sky", "Flash Frequency: 100%",
                "Quality: Medium", "Drip Sounds: ON", "Key Binds...", "Reset to Defaults", "Done")), labels::toString);
        for (AbstractWidget w : screen.children()) {
            // A label or tooltip still containing "squall." would be a translation key shown
            // unresolved; a null tooltip passes.
            assertFalse(w.getMessage().getString().contains("squall."), w.getMessage().getString());
            assertTrue(w.getTooltip() == null || !w.getTooltip().getMessage().getString().contains("squall."),
                    w.getMessage().getString());
        }
        // Done leads back to the world.
        press(screen, "Done");
        // Opened by the key, the screen has no parent, so Done leaves no screen open.
        assertNull(game.mc.gui.screen());

        // From the Mods list, Done leads back to it.
        Screen mods = modsList(game);
        press(game.mc.gui.screen(), "Done");
        // assertSame requires the very Screen object passed as parent, not just any screen.
        assertSame(mods, game.mc.gui.screen());
    }

    @Test
    void changesReachTheConfigAtOnceInStepsAndClosingSavesThemForTheNextStart() {
        Game game = Game.storm(dir);
        // The file is looked for in the game's config directory; it must not exist until Done is
        // pressed.
        Path file = game.config.resolve("squall.json");
        SquallSettingsScreen.open(game.mc);
        Screen screen = game.mc.gui.screen();
        SquallConfig config = SquallClient.config();

        AbstractWidget stormSky = widget(screen, "Storm Sky");
        // The widget fetched above stays the same object after the press, and its label changes in
        // place.
        press(screen, "Storm Sky");
        assertFalse(config.stormSky());
        assertEquals("Storm Sky: OFF", stormSky.getMessage().getString());

        // Strength 10..200 in steps of 10: the knob at 0.49 reads 103, kept at 100; at 0.5 it reads 105, so 110.
        AbstractWidget strength = widget(screen, "Strength");
        drag(strength, 0.49);
        assertEquals(100, config.strength());
        drag(strength, 0.5);
        assertEquals(110, config.strength());
        assertEquals("Strength: 110%", strength.getMessage().getString());
        // At the left end the frequency is 0, and the label reads OFF rather than a percentage.
        drag(widget(screen, "Flash Frequency"), 0);
        assertEquals(0, config.flashFrequency());
        assertEquals("Flash Frequency: OFF", widget(screen, "Flash Frequency").getMessage().getString());
        // At the right end Quality takes its top value, 2, shown as High, while the default shows
        // Medium.
        drag(widget(screen, "Quality"), 1);
        assertEquals(2, config.quality());
        assertEquals("Quality: High", widget(screen, "Quality").getMessage().getString());

        // Slider and button changes so far have changed only the config in memory; nothing is
        // written before Done.
        assertFalse(Files.exists(file));
        press(screen, "Done");
        assertEquals(110, SquallConfig.load(file).strength());

        // A second start on the same directory reads squall.json again, so assertNotSame shows the
        // values came from disk and not from the old object.
        Game.storm(dir);
        SquallConfig read = SquallClient.config();
        assertNotSame(config, read);
        assertEquals(List.of(false, 110, 0, 2),
                List.of(read.stormSky(), read.strength(), read.flashFrequency(), read.quality()));
    }

    @Test
    void resetRestoresTheDefaultsAndKeyBindsLeadToTheKeyScreenAndBack() {
        Game game = Game.storm(dir);
        Screen mods = modsList(game);
        Screen screen = game.mc.gui.screen();
        press(screen, "Storm Sky");
        drag(widget(screen, "Strength"), 1);
        // The knob at the right end gives 200, the top of the 10..200 range.
        assertEquals(200, SquallClient.config().strength());

        press(screen, "Reset to Defaults");
        // A fresh SquallConfig supplies the expected defaults, so this test does not hard-code
        // them.
        SquallConfig defaults = new SquallConfig();
        assertEquals(defaults.strength(), SquallClient.config().strength());
        assertEquals(defaults.stormSky(), SquallClient.config().stormSky());
        Screen reopened = game.mc.gui.screen();
        assertTrue(reopened instanceof SquallSettingsScreen);
        // Reset swaps in a new screen instead of updating the old one's widgets, which is why the
        // labels are read from reopened.
        assertNotSame(screen, reopened);
        assertEquals("Strength: 100%", widget(reopened, "Strength").getMessage().getString());
        assertEquals("Storm Sky: ON", widget(reopened, "Storm Sky").getMessage().getString());

        press(reopened, "Key Binds...");
        Screen keys = game.mc.gui.screen();
        assertTrue(keys instanceof KeyBindsScreen);
        List<String> lines = keys.children().stream().map(w -> w.getMessage().getString()).toList();
        // The key binds screen must list both of Squall's key mappings by their English names.
        assertTrue(lines.containsAll(List.of("Toggle Squall", "Squall Settings")), lines::toString);
        press(keys, "Done");
        assertSame(reopened, game.mc.gui.screen());
        // The reset screen still returns to where the first one came from.
        press(reopened, "Done");
        assertSame(mods, game.mc.gui.screen());
    }

    /** Opens the page from the Mods list's entry, over a stand-in Mods list; gives the Mods list. */
    private static Screen modsList(Game game) {
        // The empty body is needed because Screen is abstract.
        Screen mods = new Screen(Component.literal("Mods")) {
        };
        game.mc.gui.setScreen(mods);
        game.mc.gui.setScreen(game.mod.getExtensionPoint(IConfigScreenFactory.class).orElseThrow()
                .createScreen(game.mod, mods));
        assertTrue(game.mc.gui.screen() instanceof SquallSettingsScreen);
        return mods;
    }

    /** The widget labelled {@code name}, or "name: value". */
    private static AbstractWidget widget(Screen screen, String name) {
        // The first widget that matches wins; the ": " suffix stops "Storm" from matching "Storm
        // Sky: OFF", while "Quality" matches "Quality: Medium". A missing name throws
        // NoSuchElementException.
        return screen.children().stream().filter(w -> w.getMessage().getString().equals(name)
                || w.getMessage().getString().startsWith(name + ": ")).findFirst().orElseThrow();
    }

    /**
     * The cast means only buttons can be pressed; naming a slider here throws ClassCastException.
     */
    private static void press(Screen screen, String name) {
        ((Button) widget(screen, name)).onPress();
    }

    /** Drags the knob to a point of the track, 0 at the left end and 1 at the right. */
    private static void drag(AbstractWidget slider, double at) {
        ((AbstractSliderButton) slider).onDrag(slider.getX() + 4 + at * (slider.getWidth() - 8), slider.getY() + 10, 1, 0);
    }
}
