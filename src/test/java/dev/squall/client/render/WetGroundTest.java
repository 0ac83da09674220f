package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import dev.squall.Game;
import dev.squall.client.Dew;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.core.Quality;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WetGroundTest {
    @TempDir
    Path dir;

    /** Bytes per vertex of the wet meshes: position, uv, then the colour's four bytes. */
    private static final int VERTEX = 24;

    /**
     * The quads of a mesh whose first corner passes the test, given as {red, green, blue, alpha,
     * x, z}: colour bytes (the kind of surface rides in red) and the position off the anchor.
     * Open ground has red 255, covered 191, frozen 222 and 158, walls 128 (alpha 255), leaves
     * 51 or frozen 77 (alpha 255) and grass the same reds with alpha 128.
     */
    static long quads(GpuMesh mesh, Predicate<int[]> corner) {
        if (mesh == null || mesh.handle == null) return 0;
        ByteBuffer bytes = ((GpuBuffer) mesh.handle).bytes();
        long count = 0;
        for (int at = 0; at < bytes.capacity(); at += 4 * VERTEX) {
            int[] c = {bytes.get(at + 20) & 255, bytes.get(at + 21) & 255, bytes.get(at + 22) & 255,
                    bytes.get(at + 23) & 255, Math.round(bytes.getFloat(at)), Math.round(bytes.getFloat(at + 8))};
            if (corner.test(c)) count++;
        }
        return count;
    }

    static long wet(int red) {
        return quads(WetGround.mesh(), c -> c[0] == red);
    }

    static long walls() {
        return quads(WetGround.mesh(), c -> c[0] == 128 && c[3] == 255);
    }

    /** Leaf faces with alpha 255, grass blades with alpha 128. */
    static long plants(int alpha) {
        return quads(WetGround.mesh(), c -> (c[0] == 51 || c[0] == 77) && c[3] == alpha);
    }

    @Test
    void aStormWetsOpenAndCoveredGroundWallsAndLeavesAndFillsPuddles() {
        Game.storm(dir).run(40);

        assertTrue(Game.draws("wet_ssr") >= 40 && WetGround.draws() >= 40);
        assertTrue(wet(255) > 500, "open ground");
        assertTrue(wet(191) > 0, "the floor under the house's roof");
        assertTrue(walls() > 0 && plants(255) > 0, "the house's walls and the tree");
        // Puddles fill the hollows deeper than the threshold the shader gets: below 1, some do.
        assertTrue(StormState.puddles > 0.45f && WetGround.params().y() < 1);
    }

    @Test
    void placingGrassAtTheTargetedBlockRebuildsTheMeshWithItsBlades() {
        Game game = Game.storm(dir).run(20);
        game.mc.hitResult = new BlockHitResult(new Vec3(5.5, Game.GROUND + 1, 3.5), Direction.UP,
                new BlockPos(5, Game.GROUND, 3));
        // Wait for a timed rebuild to end: the next is two seconds of game time off.
        GpuMesh before = WetGround.mesh();
        for (int i = 0; i < 100 && WetGround.mesh() == before; i++) game.run(1);
        before = WetGround.mesh();
        assertEquals(0, plants(128));

        game.level.setBlock(new BlockPos(5, Game.GROUND + 1, 3), Blocks.SHORT_GRASS.defaultBlockState());
        game.run(2);
        // Then frames alone, as between ticks: the clock stands, so only the edit can rebuild.
        for (int i = 0; i < 1000 && WetGround.mesh() == before; i++) game.mc.renderFrame(0.5f);
        assertNotSame(before, WetGround.mesh());
        assertEquals(2, plants(128), "two crossed blades");
    }

    @Test
    void inTheColdSnowCoversTheGroundAndLeavesButWallsStayDry() {
        Game.start(dir, 1, 1, 12500, 0.0f).run(40);

        assertTrue(WetGround.snow() > 0.1f && Game.draws("wet_ssr") >= 40);
        assertTrue(wet(222) > 500 && wet(158) > 0, "frozen open and covered ground");
        assertEquals(0, wet(255) + wet(191) + walls());
        assertTrue(quads(WetGround.mesh(), c -> c[0] == 77) > 0, "frosted leaves");
    }

    @Test
    void dewWetsTheGroundOnAClearDewyNight() {
        Game.start(dir, 0, 0, 18000, 0.8f).run(20);

        assertTrue(Dew.amount() > 0.5f && StormState.wetness == 0);
        assertTrue(Game.draws("wet_ssr") >= 20 && wet(255) > 500);
    }

    @Test
    void theQualitySetsHowFarOutTheGroundIsWetted() {
        Game game = Game.storm(dir);
        for (int quality = 0; quality <= 2; quality++) {
            SquallClient.config().setQuality(quality);
            int radius = Quality.of(quality).radius;
            for (int i = 0; i < 200 && WetGround.shape().z() != radius; i++) game.run(1);
            // Open cells reach the radius and a corner one beyond; the world's edge stops high at 23.
            long inside = quads(WetGround.mesh(), c -> c[0] == 255 && Math.hypot(c[4], c[5]) <= radius + 1.5);
            assertEquals(wet(255), inside);
            assertTrue(quads(WetGround.mesh(), c -> c[0] == 255 && Math.abs(c[4]) >= Math.min(radius, 23)) > 0);
        }
    }

    @Test
    void onceTheRainStopsTheSunDriesTheGroundAndNothingIsDrawn() {
        Game game = Game.start(dir, 1, 0, 6000, 0.8f).run(20);
        assertTrue(Game.draws("wet_ssr") > 0);

        game.level.setRainLevel(0);
        game.run(420);
        RenderSystem.clearDraws();
        game.run(20);
        assertEquals(0, StormState.wetness + StormState.puddles);
        assertEquals(0, Game.draws("wet_ssr"));
    }
}
