package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.render.SkyPainter;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.sounds.SoundManager.Played;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormSoundsTest {
    @TempDir
    Path dir;

    @Test
    void theStormIsHeardOutsideAndMuffledInTheHouse() {
        Game game = Game.storm(dir);
        List<Played> played = game.mc.getSoundManager().played;

        // Outside: the first cloud flash, then its clap 1.2..5.7 s behind it (24..114 ticks, and
        // up to two more until it is queued and due).
        int flash = -1;
        int clap = -1;
        for (int tick = 1; tick <= 400; tick++) {
            game.run(1);
            if (flash < 0 && SkyPainter.flashBrightness() > 0) {
                flash = tick;
            }
            if (clap < 0 && played.stream().anyMatch(p -> p.location().toString()
                    .equals("minecraft:entity.lightning_bolt.thunder"))) {
                clap = tick;
            }
        }
        assertTrue(flash > 0 && clap - flash >= 24 && clap - flash <= 116, flash + " " + clap);
        Set<String> loops = game.mc.getSoundManager().playing().stream()
                .map(s -> s.getLocation().toString()).collect(Collectors.toSet());
        assertTrue(loops.containsAll(Set.of("squall:rain.roof", "squall:rain.leaves", "squall:rain.water",
                "squall:rain.stone", "squall:snow.wind")), loops.toString());
        // Drips falling by the house and the tree are heard where they land, within 10 blocks.
        List<Played> drips = played.stream().filter(p -> p.location().toString().startsWith("squall:drip."))
                .toList();
        assertTrue(!drips.isEmpty() && drips.stream().allMatch(p -> Math.pow(p.x() - game.player.getX(), 2)
                + Math.pow(p.y() - game.player.getEyeY(), 2) + Math.pow(p.z() - game.player.getZ(), 2) <= 100));
        float roof = StormSounds.roofVolume();
        float water = StormSounds.waterVolume();
        float leaves = StormSounds.leavesVolume();
        Played hiss = lastRain(played);
        assertEquals("minecraft:weather.rain", hiss.location().toString());

        // In the house the roof drums; the layers of rain out in the open fade, and the game's
        // own hiss (0.2 at pitch 1) comes through the roof quieter and lower.
        game.player.setPos(3.5, Game.GROUND + 1, -7);
        game.run(100);
        assertTrue(roof < 0.01f && StormSounds.roofVolume() > 0.5f);
        assertTrue(StormSounds.waterVolume() < water / 2 && StormSounds.leavesVolume() < leaves / 2);
        Played muffled = lastRain(played);
        assertEquals("minecraft:weather.rain.above", muffled.location().toString());
        assertTrue(muffled.volume() < hiss.volume() / 2 && muffled.volume() < 0.1f, "" + muffled);
        assertTrue(muffled.pitch() < 0.85f && hiss.pitch() == 1.0f, muffled + " " + hiss);
    }

    private static Played lastRain(List<Played> played) {
        return played.stream().filter(p -> p.location().getPath().startsWith("weather.rain"))
                .reduce((a, b) -> b).orElseThrow();
    }
}
