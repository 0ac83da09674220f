package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.render.SkyPainter;

import java.nio.file.Path;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.SoundManager.Played;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormSoundsOffTest {
    @TempDir
    Path dir;

    @Test
    void turningTheStormSoundsOffStopsTheLoopsGivesTheGameItsRainBackAndDropsQueuedClaps() {
        Game game = Game.storm(dir);
        SoundManager sounds = game.mc.getSoundManager();
        // The first flash, and a tick for its clap to be queued (it falls 1.2 s or more behind).
        for (int tick = 0; SkyPainter.flashBrightness() == 0; tick++) {
            assertTrue(tick < 400, "no flash");
            game.run(1);
        }
        game.run(1);
        assertTrue(sounds.playing().stream().anyMatch(s -> s.getLocation().getNamespace().equals("squall")));

        SquallClient.config().setStormSounds(false);
        game.run(20);
        assertTrue(sounds.playing().stream().noneMatch(s -> s.getLocation().getNamespace().equals("squall")));
        Played hiss = sounds.played.stream().filter(p -> p.location().getPath().equals("weather.rain"))
                .reduce((a, b) -> b).orElseThrow();
        assertEquals(0.2f, hiss.volume());
        assertEquals(1.0f, hiss.pitch());

        // Back on with the thunder gone, so no new clap is queued: the old one never fires.
        SquallClient.config().setStormSounds(true);
        game.level.setThunderLevel(0);
        game.run(130);
        assertEquals(0, StormSounds.thunders());
    }
}
