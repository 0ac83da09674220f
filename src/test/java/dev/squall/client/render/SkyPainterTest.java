/*
 * Checks that a thunderstorm draws the storm_shade pass on every tick, and the storm_flash pass
 * only on ticks when the flash schedule is lit. It also checks that clear weather draws neither
 * pass. Storm.flash is asked about each tick's StormState.time independently, and its answer is
 * compared with that tick's draw count.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;
import dev.squall.client.StormState;
import dev.squall.core.Storm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyPainterTest {
    @TempDir
    Path dir;

    @Test
    void aThunderstormShadesTheSkyEveryFrameAndFlashesWhenTheScheduleLights() {
        Game game = Game.storm(dir);
        int flashes = 0;
        // At game time 0 the first flash lights from about tick 231.
        for (int tick = 1; tick <= 240; tick++) {
            // Clearing every tick makes each draw count that tick's own, so the expected values
            // are 0 or 1.
            RenderSystem.clearDraws();
            game.run(1);
            // Frequency 100 by default, at the frame's own storm time.
            boolean lit = Storm.flash(StormState.time, 1, 100) != null;
            flashes += lit ? 1 : 0;
            assertEquals(1, Game.draws("storm_shade"), "tick " + tick);
            assertEquals(lit ? 1 : 0, Game.draws("storm_flash"), "tick " + tick);
        }
        assertTrue(flashes > 0);
        // SkyPainter's own count of flash draws must equal the number of lit ticks counted here.
        assertEquals(flashes, SkyPainter.draws(SkyPainter.Layer.FLASHES));
    }

    @Test
    void clearWeatherPaintsNothing() {
        Game.start(dir, 0, 0, 12500, 0.8f).run(240);
        assertEquals(0, Game.draws("storm_shade"));
        assertEquals(0, Game.draws("storm_flash"));
    }
}
