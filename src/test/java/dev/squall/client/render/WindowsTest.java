package dev.squall.client.render;

import static dev.squall.client.render.WetGroundTest.quads;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsTest {
    @TempDir
    Path dir;

    // Each sheet's corners carry its rain flag in red and its frost flag in green.

    @Test
    void inAStormRainRunsDownThePanesOnTheirOpenSideOnly() {
        Game.storm(dir).run(20);

        assertTrue(Game.draws("window") >= 20 && Windows.draws() >= 20);
        // The house's ten panes, a sheet each way: rain outside, none on the sheltered side.
        assertEquals(20, Windows.quads());
        assertEquals(10, quads(Windows.mesh(), c -> c[0] == 255 && c[1] == 0));
        assertEquals(10, quads(Windows.mesh(), c -> c[0] == 0 && c[1] == 0));
    }

    @Test
    void onAColdClearNightThePanesFrostOver() {
        Game.start(dir, 0, 0, 18000, 0.0f).run(100);

        assertTrue(Windows.frost() > 0.02f && Game.draws("window") > 0);
        assertEquals(20, quads(Windows.mesh(), c -> c[0] == 0 && c[1] == 255));
    }
}
