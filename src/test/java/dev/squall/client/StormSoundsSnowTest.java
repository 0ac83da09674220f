package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormSoundsSnowTest {
    @TempDir
    Path dir;

    @Test
    void inSnowTheWindSoundsAndTheHouseHushesIt() {
        Game game = Game.start(dir, 1, 0, 12500, 0.0f);
        game.run(100);
        float outside = wind(game.mc);
        // Snow at full fall, in the open: 1 * 0.5.
        assertTrue(outside > 0.45f, "" + outside);

        // Under the roof the wind drops: walls and roof all round take 0.6 of it.
        game.player.setPos(3.5, Game.GROUND + 1, -7);
        game.run(100);
        assertTrue(wind(game.mc) < outside * 0.6f, "" + wind(game.mc));
    }

    private static float wind(Minecraft mc) {
        return mc.getSoundManager().playing().stream()
                .filter(s -> s.getLocation().toString().equals("squall:snow.wind"))
                .findFirst().orElseThrow().getVolume();
    }
}
