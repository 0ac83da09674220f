/*
 * Presses Squall's toggle key in a thunderstorm game and checks three things after each tick: the
 * live config, the overlay message shown to the player, and the setting read back from
 * squall.json. The checks show that a press takes effect within that tick and is saved by its end.
 */
package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.config.SquallConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToggleKeyTest {
    @TempDir
    Path dir;

    @Test
    void theToggleKeyFlipsSquallSaysSoAndSaves() {
        Game game = Game.storm(dir);
        Path file = game.config.resolve("squall.json");

        // Each click is followed by one game tick before anything is checked, so the tick can
        // handle the press.
        game.key("toggle").click();
        game.run(1);
        assertFalse(SquallClient.config().enabled());
        assertEquals("Squall off", game.player.overlayMessage().getString());
        assertFalse(SquallConfig.load(file).enabled());

        game.key("toggle").click();
        game.run(1);
        assertTrue(SquallClient.config().enabled());
        assertEquals("Squall on", game.player.overlayMessage().getString());
        assertTrue(SquallConfig.load(file).enabled());

        // Every press counts: two in one tick cancel out.
        game.key("toggle").click();
        // Two clicks before a single tick flip Squall twice, so it ends where it started: on.
        game.key("toggle").click();
        game.run(1);
        assertTrue(SquallClient.config().enabled());
    }
}
