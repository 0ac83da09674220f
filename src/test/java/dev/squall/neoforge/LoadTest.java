/*
 * Starts the game through Game.storm on a temporary directory. It then checks that the mod read
 * config/squall.json, that it registered unbound toggle and settings keys under
 * key.categories.squall, and that its config screen factory builds a SquallSettingsScreen.
 */
package dev.squall.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.SquallClient;
import dev.squall.client.gui.SquallSettingsScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadTest {
    @TempDir
    Path dir;

    @Test
    void loadReadsTheConfigRegistersTheKeysAndOffersTheModsPage() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The file is written before Game.storm, so loading at startup sees strength 150 instead
        // of the default.
        Files.writeString(dir.resolve("config/squall.json"), "{\"strength\": 150}");
        Game game = Game.storm(dir);

        assertEquals(150, SquallClient.config().strength());
        assertEquals("key.categories.squall", game.key("toggle").getCategory());
        assertTrue(game.key("toggle").isUnbound() && game.key("settings").isUnbound());
        // The screen is created with a null parent screen.
        Screen page = game.mod.getExtensionPoint(IConfigScreenFactory.class).orElseThrow()
                .createScreen(game.mod, null);
        assertTrue(page instanceof SquallSettingsScreen);
        // A title that still shows a squall.-prefixed key as text fails this check.
        assertFalse(page.getTitle().getString().startsWith("squall."));
    }
}
