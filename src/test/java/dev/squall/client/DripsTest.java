package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;

import java.nio.file.Path;

import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DripsTest {
    @TempDir
    Path dir;

    @Test
    void dropsHangUnderTheRoofsEdgeAndSquallDrawsThemInsteadOfTheGame() {
        Game game = Game.storm(dir).run(200);

        // The roof's underside is y 67; a drop hangs 0.02 under it and falls to the grass top, 64.
        assertTrue(Drips.points().stream().anyMatch(p -> !p.runs && Math.abs(p.y - 66.98f) < 1e-3
                && p.floor == Game.GROUND + 1), "no drop under the roof");
        assertTrue(Game.draws("drip") > 0);
        assertTrue(game.level.particles.stream().noneMatch(p -> p.type() == ParticleTypes.DRIPPING_WATER));
    }
}
