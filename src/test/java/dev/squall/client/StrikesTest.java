package dev.squall.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.squall.Game;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LightningBolt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StrikesTest {
    @TempDir
    Path dir;

    @Test
    void aCloseBoltLightsTheFrameAndCracksAFarOneRumblesLater() {
        Game game = Game.storm(dir);
        game.run(40);
        assertEquals(0, Game.draws("strike"));

        // 10 blocks off: lit at once, the crack 0.03 s behind, once; the light is a flash. The game's
        // own thunder and impact at the bolt stay silent.
        bolt(game, 10);
        game.run(30);
        long lit = Game.draws("strike");
        assertTrue(lit > 0);
        assertEquals(1, count(game.mc, "squall:strike.near"));
        assertEquals(0, boltSounds(game.mc));
        game.run(10);
        assertEquals(lit, Game.draws("strike"));

        // 200 blocks off (past the crack's 70): the rumble travels 200 / 343 = 0.58 s, 12 ticks.
        bolt(game, 200);
        game.run(6);
        assertEquals(0, count(game.mc, "squall:strike.far"));
        game.run(14);
        assertEquals(1, count(game.mc, "squall:strike.far"));
        assertEquals(1, count(game.mc, "squall:strike.near"));

        // With close strikes off the game's two play at the bolt.
        SquallClient.config().setCloseStrikes(false);
        bolt(game, 30);
        game.run(1);
        assertEquals(2, boltSounds(game.mc));
    }

    private static void bolt(Game game, double east) {
        LightningBolt bolt = new LightningBolt(game.level);
        bolt.setPos(game.player.getX() + east, Game.GROUND + 1, game.player.getZ());
        game.level.addEntity(bolt);
    }

    private static long count(Minecraft mc, String sound) {
        return mc.getSoundManager().played.stream().filter(p -> p.location().toString().equals(sound)).count();
    }

    /** The game's bolt sounds played out in the world (Squall's thunder plays at the listener, x 0). */
    private static long boltSounds(Minecraft mc) {
        return mc.getSoundManager().played.stream()
                .filter(p -> p.location().getPath().startsWith("entity.lightning_bolt.") && p.x() != 0).count();
    }
}
