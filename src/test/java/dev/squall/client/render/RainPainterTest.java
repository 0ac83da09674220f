package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;
import dev.squall.client.SquallClient;

import java.nio.file.Path;

import net.minecraft.core.particles.ParticleTypes;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RainPainterTest {
    @TempDir
    Path dir;

    @Test
    void squallsRainReplacesTheGamesRainAndSplashes() {
        Game game = Game.storm(dir);
        // On the pond's bank; drips off, so every drop, splash and ring drawn is the rain's.
        game.player.setPos(-10.5, Game.GROUND + 1, -3.5);
        SquallClient.config().setDrips(false);
        game.run(40);

        assertEquals(40, Game.draws("rain_drop"));
        assertTrue(Game.draws("rain_splash") > 0);
        assertTrue(Game.draws("rain_ripple") > 0);
        assertEquals(0, RenderSystem.draws().stream()
                .filter(d -> d.pipeline().equals("minecraft:pipeline/weather")).count());
        assertEquals(0, game.level.particles.stream().filter(p -> p.type() == ParticleTypes.RAIN).count());
    }

    @Test
    void dropsTheWindCarriesPastALedgeFallOnToTheLowerGround() {
        Game.storm(dir).run(1);
        // Columns over ground at y 64 (light: sky 15), from 64 up to 75. Those at z -2 land, blown
        // 1.8 east and 0.8 south in the full storm, in the dip one lower at z -1..0.
        int[] edge = new int[13 * RainPainter.STRIDE];
        int[] flat = new int[13 * RainPainter.STRIDE];
        for (int i = 0; i < 13; i++) {
            int o = i * RainPainter.STRIDE;
            edge[o] = flat[o] = 2 + i;
            edge[o + 1] = -2;
            flat[o + 1] = 4;
            edge[o + 2] = flat[o + 2] = 64;
            edge[o + 3] = flat[o + 3] = 75;
            edge[o + 4] = flat[o + 4] = 15 << 20;
        }
        RainPainter.draw(null, new Matrix4f(), 3.5, 65.6, 2.5, edge, 13, 1);
        assertTrue(RainPainter.lowDrops() > 0 && RainPainter.lowSplashes() > 0,
                RainPainter.lowDrops() + " " + RainPainter.lowSplashes());
        RainPainter.draw(null, new Matrix4f(), 3.5, 65.6, 2.5, flat, 13, 1);
        assertEquals(0, RainPainter.lowDrops() + RainPainter.lowSplashes());
    }
}
