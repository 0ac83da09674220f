package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;
import dev.squall.client.SquallClient;

import java.nio.file.Path;

import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own class: Compat keeps whether Particle Rain is installed for the whole session. */
class ParticleRainTest {
    @TempDir
    Path dir;

    @Test
    void withParticleRainTheGameKeepsItsRainAndSplashesAndSquallDrawsNoDrops() {
        Game game = Game.storm(dir, "particlerain");
        // On the pond's bank; drips (Squall's own, kept with Particle Rain) off, so nothing else
        // draws on the rain pipelines.
        game.player.setPos(-10.5, Game.GROUND + 1, -3.5);
        SquallClient.config().setDrips(false);
        game.run(40);

        assertEquals(40, RenderSystem.draws().stream()
                .filter(d -> d.pipeline().equals("minecraft:pipeline/weather")).count());
        assertTrue(game.level.particles.stream().anyMatch(p -> p.type() == ParticleTypes.RAIN));
        assertEquals(0, Game.draws("rain_drop") + Game.draws("rain_splash") + Game.draws("rain_ripple"));
    }
}
