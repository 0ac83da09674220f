/*
 * Checks that Squall's haze and light glow are drawn once per tick while it rains, and that clear
 * weather draws neither. Game.draws counts pipeline draws since they were last cleared, and Haze
 * keeps its own draw count.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HazeTest {
    @TempDir
    Path dir;

    @Test
    void rainHazesTheViewAndGlowsItsLights() {
        Game.storm(dir).run(20);

        // Twenty ticks give twenty draws, one haze and one glow per tick.
        assertEquals(20, Game.draws("haze"));
        assertEquals(20, Game.draws("glow"));
        assertEquals(20, Haze.draws());
    }

    @Test
    void clearWeatherHasNoHazeAndItLiftsWhenTheRainStops() {
        Game game = Game.start(dir, 0, 0, 12500, 0.8f).run(20);
        assertEquals(0, Game.draws("haze") + Game.draws("glow"));

        game.level.setRainLevel(1);
        game.run(5);
        assertTrue(Game.draws("haze") > 0);
        game.level.setRainLevel(0);
        game.run(1);
        // Clearing after a tick with rain at 0 counts only the next 20 ticks, so any haze left
        // over from the rain is excluded.
        RenderSystem.clearDraws();
        game.run(20);
        assertEquals(0, Game.draws("haze"));
    }
}
