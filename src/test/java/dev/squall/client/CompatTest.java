package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.haze.client.FogState;
import dev.squall.Game;
import dev.squall.client.render.Haze;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every game here has Haze installed: Squall looks for it once a session. */
class CompatTest {
    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        IrisApi.shaderPackInUse = false;
        FogState.sky = null;
    }

    @Test
    void aShaderPackTurnsSquallOffAndLeavesTheGameItsRain() {
        IrisApi.shaderPackInUse = true;
        Game game = Game.storm(dir, "haze").run(20);
        List<String> pipelines = RenderSystem.draws().stream().map(RenderSystem.Draw::pipeline).toList();
        assertTrue(pipelines.stream().noneMatch(p -> p.startsWith("squall:")), () -> Set.copyOf(pipelines).toString());
        assertTrue(pipelines.contains("minecraft:pipeline/weather"));
        assertTrue(game.level.particles.stream().anyMatch(p -> p.type() == ParticleTypes.RAIN));

        // Asked every frame: with the pack gone, Squall takes over.
        IrisApi.shaderPackInUse = false;
        RenderSystem.clearDraws();
        game.run(5);
        assertTrue(Game.draws("haze") > 0);
        assertTrue(RenderSystem.draws().stream().noneMatch(d -> d.pipeline().equals("minecraft:pipeline/weather")));
    }

    @Test
    void hazeFogTintsTheReflectedSky() {
        // In full rain the reflected horizon is the haze tint, until Haze's fog takes it over.
        Game game = Game.storm(dir, "haze").run(5);
        assertArrayEquals(Haze.tint(), horizon(), 1e-5f);
        FogState.sky = new float[] {0.9f, 0.2f, 0.1f, 1, 1};
        game.run(1);
        assertArrayEquals(new float[] {0.9f, 0.2f, 0.1f}, horizon(), 1e-5f);
        FogState.sky = null;
        game.run(1);
        assertArrayEquals(Haze.tint(), horizon(), 1e-5f);
    }

    /** The horizon colour the last wet-ground draw was given: the first column of its extra matrix. */
    private static float[] horizon() {
        List<RenderSystem.Draw> wet = RenderSystem.draws().stream()
                .filter(d -> d.pipeline().equals("squall:pipeline/wet_ssr")).toList();
        ByteBuffer bytes = wet.get(wet.size() - 1).transforms().buffer().bytes();
        return new float[] {bytes.getFloat(96), bytes.getFloat(100), bytes.getFloat(104)};
    }
}
