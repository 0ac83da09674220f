package dev.squall.client.render;

import dev.squall.client.StormState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Notices block edits near the player: changes at the targeted block and its front face, and changes
 * to the terrain tops in a small square around the player.
 */
public final class Edits {
    private static final int REACH = 10;
    /**
     * 21 columns per side, so the grid holds 21 × 21 = 441 tops centred on the player.
     */
    private static final int SIZE = REACH * 2 + 1;
    private static final double EVERY_SECONDS = 0.05;

    private static final int[] tops = new int[SIZE * SIZE];
    /**
     * Integer.MIN_VALUE marks an empty grid, so the next pass only fills it and reports no change.
     */
    private static int anchorX = Integer.MIN_VALUE;
    private static int anchorZ;
    private static ClientLevel level;

    /**
     * Starts far in the past so the first call always runs a check.
     */
    private static double checkedAt = -1.0e9;
    private static int generation;

    private static BlockPos target;
    private static BlockState targetState;
    private static BlockPos front;
    private static BlockState frontState;

    private Edits() {
    }

    /** Advances a counter whenever the terrain tops around you or your targeted block change. */
    public static int generation() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return generation;

        // Checks at most once per interval; a clock that went backwards forces a check.
        if (StormState.time - checkedAt < EVERY_SECONDS && StormState.time >= checkedAt) return generation;
        checkedAt = StormState.time;

        // Snapshots from another level would read as edits, so a new level drops them.
        if (mc.level != level) {
            level = mc.level;
            anchorX = Integer.MIN_VALUE;
            target = null;
        }

        // Non-short-circuit so both watchers refresh their snapshots every check.
        boolean changed = watchTarget(mc) | watchTops(mc);
        if (changed) generation++;
        return generation;
    }

    /** Your target block and the face in front of it are the whole story of placing and digging there. */
    private static boolean watchTarget(Minecraft mc) {
        // Block states are shared instances, so identity comparison is enough to spot a change.
        boolean changed = target != null
                && (mc.level.getBlockState(target) != targetState || mc.level.getBlockState(front) != frontState);
        // Cleared first, so a frame with no targeted block leaves nothing to compare on the next
        // check.
        target = null;

        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            target = hit.getBlockPos().immutable();
            front = target.relative(hit.getDirection());
            targetState = mc.level.getBlockState(target);
            frontState = mc.level.getBlockState(front);
        }
        return changed;
    }

    private static boolean watchTops(Minecraft mc) {
        BlockPos at = mc.player.blockPosition();
        // After moving, the grid is only refilled; differences count as edits only from the same spot.
        boolean same = at.getX() == anchorX && at.getZ() == anchorZ;
        boolean changed = false;
        for (int dz = 0; dz < SIZE; dz++) {
            for (int dx = 0; dx < SIZE; dx++) {
                int top = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        at.getX() + dx - REACH, at.getZ() + dz - REACH);
                // Row-major index: dx = 3, dz = 2 gives 3 + 2 × 21 = 45.
                if (same && tops[dx + dz * SIZE] != top) changed = true;
                tops[dx + dz * SIZE] = top;
            }
        }
        anchorX = at.getX();
        anchorZ = at.getZ();
        return changed;
    }
}
