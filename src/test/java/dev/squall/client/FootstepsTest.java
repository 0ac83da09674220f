package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;

import java.nio.file.Path;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FootstepsTest {
    @TempDir
    Path dir;

    @Test
    void aMobWadingThroughTheDipSplashesMakesWavesAndIsHeard() {
        Game game = Game.storm(dir);
        // As in the launcher: a mob pacing the dip (grass top y 63) at x 1..18. Another paces under
        // the roof's eaves at z -2.5, over hollows deep enough to hold water, where no rain falls.
        LivingEntity wader = new LivingEntity(game.level, 0.9f, 1.4f);
        wader.setPos(2.5, Game.GROUND, 0);
        LivingEntity sheltered = new LivingEntity(game.level, 0.9f, 1.4f);
        sheltered.setPos(4, Game.GROUND + 1, -2.5);
        game.level.addEntity(wader);
        game.level.addEntity(sheltered);
        double speed = 0.15;
        int sprayed = 0;
        long waves = 0;
        for (int tick = 1; tick <= 200; tick++) {
            if (wader.getX() > 18 || wader.getX() < 1) speed = -speed;
            wader.setDeltaMovement(speed, 0, 0);
            sheltered.setDeltaMovement(tick % 40 < 20 ? 0.15 : -0.15, 0, 0);
            RenderSystem.clearDraws();
            game.run(1);
            waves += Game.draws("waves");
            assertTrue(Footsteps.steps().stream().allMatch(s -> s.z > -1 && s.y == Game.GROUND));
            // The spray: one streak (six indices) per droplet still in flight.
            int flying = 0;
            for (Footsteps.Step s : Footsteps.steps()) {
                for (float[] d : s.drops) {
                    flying += StormState.time - s.time < Footsteps.Step.flight(d) ? 1 : 0;
                }
            }
            if (flying > 0) {
                int indices = flying * 6;
                assertTrue(RenderSystem.draws().stream().anyMatch(d -> d.indexCount() == indices
                        && d.pipeline().equals("squall:pipeline/rain_drop")), "tick " + tick);
                sprayed++;
            }
        }
        assertTrue(Footsteps.stepped() > 0 && sprayed > 0);
        assertTrue(waves > 0);
        assertTrue(game.mc.getSoundManager().played.stream()
                .anyMatch(p -> p.location().toString().equals("squall:step.splash")));
    }

    @Test
    void aMobDroppingIntoAPuddleSplashesRightUnderItsFeet() {
        Game game = Game.storm(dir);
        // Over the dip at x 14.5, a deep hollow; falling 0.3 a tick, so the landing has force 0.5.
        LivingEntity mob = new LivingEntity(game.level, 0.9f, 1.4f);
        mob.setPos(14.5, Game.GROUND + 3, 0);
        mob.setDeltaMovement(0, -0.3, 0);
        game.level.addEntity(mob);
        int before = Footsteps.stepped();
        game.run(20);

        assertEquals(before + 1, Footsteps.stepped());
        Footsteps.Step landing = Footsteps.steps().get(Footsteps.steps().size() - 1);
        assertEquals(14.5f, landing.x);
        assertEquals(0f, landing.z);
        assertEquals(0.5f, landing.force, 0.01f);
    }
}
