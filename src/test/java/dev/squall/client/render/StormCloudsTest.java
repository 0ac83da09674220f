/*
 * Checks the cloud colour that StormClouds writes to the client during a thunderstorm and in clear
 * skies. On unlit storm ticks each colour byte must be darker than StormClouds.last(). On a lit
 * tick each byte must be brighter than on the last dark tick, with blue gaining more than red. In
 * clear skies both colours stay 0xFFFFFFFF.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.StormState;
import dev.squall.core.Storm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormCloudsTest {
    @TempDir
    Path dir;

    @Test
    void stormCloudsDarkenAndAFlashLightsThemPaleBlueWhite() {
        // A thunderstorm at noon: the game's own rain-grey clouds are 0xFF8C8C8C.
        Game game = Game.start(dir, 1, 1, 6000, 0.8f);
        int dark = 0;
        int lit = 0;
        // The first flash lights from about tick 231.
        for (int tick = 1; tick <= 232; tick++) {
            game.run(1);
            // Only unlit ticks go here, so dark holds the colour of the latest unlit tick, the one
            // just before the flash.
            if (Storm.flash(StormState.time, 1, 100) == null) {
                dark = game.mc.cloudColor;
                int untinted = StormClouds.last();
                // Shifts 0, 8 and 16 pick the blue, green and red bytes of the ARGB int; alpha is
                // not compared.
                for (int shift = 0; shift <= 16; shift += 8) {
                    assertTrue((dark >> shift & 0xFF) < (untinted >> shift & 0xFF), "tick " + tick);
                }
            } else {
                // The loop stops at tick 232, so lit keeps the first flash tick's colour, or stays
                // 0 if no flash happened.
                lit = game.mc.cloudColor;
            }
        }
        assertTrue(lit != 0, "no flash");
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue((lit >> shift & 0xFF) > (dark >> shift & 0xFF));
        }
        // Toward pale blue-white (0.75, 0.80, 0.95), not white: blue gains more than red.
        assertTrue((lit & 0xFF) - (dark & 0xFF) > (lit >> 16 & 0xFF) - (dark >> 16 & 0xFF));
    }

    @Test
    void clearSkiesKeepTheGamesCloudColour() {
        Game game = Game.start(dir, 0, 0, 6000, 0.8f).run(5);
        // With no storm there is no tint, so last() and the colour the client uses are both opaque
        // white.
        assertEquals(0xFFFFFFFF, StormClouds.last());
        assertEquals(0xFFFFFFFF, game.mc.cloudColor);
    }
}
