package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Path;

import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own class: a layer that broke stays off for the session. */
class MissingShaderTest {
    @TempDir
    Path dir;

    @Test
    void aLayerWhoseShaderIsMissingTurnsOffAndLogsOnceWhileTheOthersDraw() {
        // The game's resources without the flash's and the rain drops' fragment shaders.
        Thread thread = Thread.currentThread();
        ClassLoader resources = thread.getContextClassLoader();
        thread.setContextClassLoader(new ClassLoader(resources) {
            @Override
            public URL getResource(String name) {
                return name.endsWith("core/storm_flash.fsh") || name.endsWith("core/rain_drop.fsh")
                        ? null : super.getResource(name);
            }
        });
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        Game game;
        try {
            // Two flashes: from about tick 231 and 382.
            game = Game.storm(dir).run(390);
        } finally {
            System.setErr(err);
            thread.setContextClassLoader(resources);
        }

        assertTrue(SkyPainter.broken(SkyPainter.Layer.FLASHES));
        assertEquals(0, SkyPainter.draws(SkyPainter.Layer.FLASHES) + Game.draws("storm_flash"));
        assertTrue(RainPainter.broken(RainPainter.Layer.DROPS));
        assertEquals(0, Game.draws("rain_drop"));
        String[] lines = log.toString().split("\n");
        for (String layer : new String[] {"FLASHES", "DROPS"}) {
            assertEquals(1, java.util.Arrays.stream(lines).filter(l -> l.contains("ERROR")
                    && l.contains("turned off the " + layer + " layer")).count(), log.toString());
        }
        // The others draw on: the storm sky every frame, the wet ground, and the game's own rain
        // and splashes in place of Squall's drops.
        assertEquals(390, Game.draws("storm_shade"));
        assertEquals(390, Game.draws("wet_ssr"));
        assertTrue(RenderSystem.draws().stream().anyMatch(d -> d.pipeline().equals("minecraft:pipeline/weather")));
        assertTrue(game.level.particles.stream().anyMatch(p -> p.type() == ParticleTypes.RAIN));
    }
}
