package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;
import dev.squall.client.render.WetGround;

import java.nio.file.Path;
import java.util.stream.LongStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormStateTest {
    private static final float EPS = 1e-4f;

    @TempDir
    Path dir;

    @Test
    void aStormDarkensTheSkyAndWetsTheGroundTickByTick() {
        Game.start(dir, 0, 0, 6000, 0.8f).run(1);
        assertEquals(0, StormState.darkness);
        // A fresh level in a storm starts dark and wet at once.
        Game.storm(dir).run(1);
        assertEquals(1, StormState.darkness);
        assertEquals(1, StormState.wetness);
        assertTrue(StormState.puddles >= 0.45f);

        // Over a level already entered, darkness eases 0.02 a tick; the ground soaks 0.0025 a tick
        // and puddles fill only once it is half wet.
        Game game = Game.start(dir, 0, 0, 6000, 0.8f).run(1);
        game.level.setRainLevel(1);
        game.level.setThunderLevel(1);
        game.run(1);
        assertEquals(0.02f, StormState.darkness, EPS);
        assertEquals(0.0025f, StormState.wetness, EPS);
        game.run(199);
        assertEquals(1, StormState.darkness);
        assertEquals(0.5f, StormState.wetness, EPS);
        assertEquals(0, StormState.puddles);
        game.run(20);
        assertTrue(StormState.puddles > 0.03f, "puddles " + StormState.puddles);
    }

    @Test
    void aColdNightSnowsAndFrosts() {
        // None in a warm biome.
        Game.start(dir, 1, 0, 18000, 0.8f).run(40);
        assertFalse(StormState.snowing);
        assertEquals(0, StormState.frost + StormState.snow);
        // A fresh snowy world starts with 0.45 of cover, and full snowfall adds 0.0025 a tick.
        Game.start(dir, 1, 0, 18000, 0).run(1);
        assertTrue(StormState.snowing);
        assertEquals(0.4525f, StormState.snow, EPS);
        Game game = Game.start(dir, 1, 0, 18000, 0).run(40);
        assertTrue(StormState.snow > 0.5f && StormState.frost > 0.08f, StormState.snow + " " + StormState.frost);

        // Clear skies: no snow falls, yet frost still builds at night.
        game.level.setRainLevel(0);
        game.run(40);
        assertFalse(StormState.snowing);
        assertTrue(StormState.frost > 0.15f, "frost " + StormState.frost);
    }

    @Test
    void dewSettlesOnOneNightInThreeDriesInTheMorningAndWashesOffInRain() {
        // Phase counts ticks from dusk: full dew 7000 after it, drying from daybreak (12000) over 1800.
        long dewy = LongStream.range(0, 300).filter(n -> Dew.dewyNight(12000 + n * 24000)).count();
        assertTrue(dewy >= 80 && dewy <= 120, "dewy nights " + dewy);
        long night = 12000 + 24000 * LongStream.range(0, 30).filter(n -> Dew.dewyNight(12000 + n * 24000)).findFirst().orElseThrow();
        long dry = 12000 + 24000 * LongStream.range(0, 30).filter(n -> !Dew.dewyNight(12000 + n * 24000)).findFirst().orElseThrow();
        assertEquals(0.5f, Dew.target(night + 4250), EPS);
        assertEquals(0, Dew.target(dry + 4250));

        // A fresh start at full dew jumps straight there; it does not sparkle in the dark.
        Game game = Game.start(dir, 0, 0, night + 7000, 0.5f).run(2);
        assertEquals(1, Dew.amount(), EPS);
        assertEquals(0, Dew.glitter());
        // By day the drying is taken at once, and the low sun makes it sparkle.
        game.level.setDayTime(night + 12900);
        game.run(2);
        assertEquals(0.5f, Dew.amount(), 0.01f);
        assertTrue(Dew.glitter() > 0.4f, "glitter " + Dew.glitter());
        // Rain washes 0.05 a tick off.
        float before = Dew.amount();
        game.level.setRainLevel(0.3f);
        game.run(1);
        assertEquals(before - 0.05f, Dew.amount(), EPS);

        // No dew on another night, in a hot biome, or in one without rain.
        Game.start(dir, 0, 0, dry + 7000, 0.5f).run(1);
        assertEquals(0, Dew.amount());
        Game.start(dir, 0, 0, night + 7000, 1.0f).run(1);
        assertEquals(0, Dew.amount());
        game = Game.start(dir, 0, 0, night + 7000, 0.5f);
        game.level.setDefaultBiome(new Biome(0.5f, false));
        game.run(1);
        assertEquals(0, Dew.amount());
    }

    @Test
    void offOrOutsideTheOverworldClearsTheStateAndLeavingTheWorldForgetsTheGround() {
        Game game = Game.start(dir, 1, 1, 18000, 0).run(5);
        assertTrue(StormState.darkness > 0 && StormState.wetness > 0 && StormState.snow > 0 && StormState.frost > 0);
        assertTrue(WetGround.quads() > 0);

        SquallClient.config().setEnabled(false);
        game.run(1);
        assertCleared();
        // The ground is kept while off: it is forgotten only on leaving the world.
        assertTrue(WetGround.quads() > 0);
        // Back on in the same level the darkness eases in again from zero.
        SquallClient.config().setEnabled(true);
        game.run(1);
        assertEquals(0.02f, StormState.darkness, EPS);

        ClientLevel end = new ClientLevel(DimensionType.Skybox.END);
        end.setRainLevel(1);
        end.setThunderLevel(1);
        game.mc.level = end;
        game.run(1);
        assertCleared();
        assertTrue(WetGround.quads() > 0);

        game.mc.level = null;
        game.run(1);
        assertEquals(0, WetGround.quads());
        assertNull(WetGround.mesh());
    }

    private static void assertCleared() {
        assertArrayEquals(new float[8], new float[] {StormState.rain, StormState.thunder, StormState.darkness,
                StormState.wetness, StormState.puddles, StormState.snow, StormState.frost, Dew.amount()});
        assertFalse(StormState.snowing);
    }
}
