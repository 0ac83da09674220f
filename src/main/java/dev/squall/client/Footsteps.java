/*
 * Turns entity movement near the player into short-lived water splashes for as long as active()
 * holds. tick is meant to run once per client tick. It first drops expired steps, then compares
 * each nearby entity's position with the snapshot kept for it in WALKED to detect landings and
 * completed strides. Each candidate foot position goes through add, which keeps it only if
 * puddleAt finds water there. A kept splash is stored as a Step in the shared STEPS list with its
 * light and thrown droplets, and steps() hands that same list to other code.
 */
package dev.squall.client;

import dev.squall.client.render.SkyPainter;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Splashes left by walking and landing entities in puddles. Each stride sends a small crown of
 * droplets up and out from under the foot, in the direction of travel. Short-lived and few.
 */
public final class Footsteps {

    /**
     * Horizontal search radius around the player's box; the vertical reach is a fixed 6 blocks.
     */
    private static final double REACH = 16;
    /**
     * Base stride length, scaled by entity size within 0.6 to 1.6, so a size-1 entity splashes
     * every 0.85 blocks.
     */
    private static final double STRIDE = 0.85;
    /**
     * Lifetime in the units of StormState.time; tick removes older steps.
     */
    private static final double STEP_LIFE = 1.8;
    /**
     * Cap on live steps; at the cap, tick skips entities and resets their stride.
     */
    private static final int MOST_STEPS = 48;

    /** Gravity for droplets, blocks/s². */
    public static final float GRAVITY = 9.8f;

    /**
     * Immutable apart from heard; the fields are fixed at creation.
     */
    public static final class Step {
        public final float x, y, z;
        public final double time;
        public final float force;
        public final float light;
        public final float seed;
        /**
         * True when the local player made the step.
         */
        public final boolean player;
        public final float size;
        /** The thrown drops, each packed as position, velocity and size (seven floats). */
        public final float[][] drops;
        /** Whether this step's splash has been sounded. */
        public boolean heard;

        Step(float x, float y, float z, double time, float force, float light, float seed,
                boolean player, float size, float[][] drops) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
            this.force = force;
            this.light = light;
            this.seed = seed;
            this.player = player;
            this.size = size;
            this.drops = drops;
        }

        /** Flight time in seconds for one packed droplet. */
        public static float flight(float[] d) {
            // Time for a drop launched 0.01 above the floor to fall back to it, from vy·t − g·t²/2
            // = −0.01. For example, vy 0.45 gives (0.45 + 0.631) / 9.8 ≈ 0.11 s.
            float vy = d[4];
            return (vy + (float) Math.sqrt(vy * vy + 0.196f)) / GRAVITY;
        }
    }

    private static final Random RANDOM = new Random();
    /**
     * Returned directly by steps() rather than copied, so callers see live additions and removals.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /** Per entity: last x, last z, stride distance, foot side, last y, on-ground flag, fall speed. */
    private static final Map<Entity, double[]> WALKED = new WeakHashMap<>();

    /**
     * Only ever incremented in add; nothing here resets it.
     */
    private static int stepped;

    private Footsteps() {}

    public static List<Step> steps() {
        return STEPS;
    }

    /** Number of splashing steps added so far. */
    public static int stepped() {
        return stepped;
    }

    /** Footsteps play whenever the storm's puddles matter at all. */
    public static boolean active() {
        SquallConfig config = SquallClient.config();
        return SkyPainter.active() && config.wetGround() && config.splashingSteps()
                && StormState.puddles > 0.05f;
    }

    /** Is there standing water worth wading through at this floor block? Same rules as a splash. */
    public static boolean puddleAt(ClientLevel level, double x, double y, double z) {
        float threshold = Puddles.threshold(StormState.puddles, SquallClient.config().puddles());
        // Water must exceed the storm's puddle threshold by a 0.02 margin.
        if (Puddles.depth((float) x, (float) z) <= threshold + 0.02f) return false;
        // Requires the foot to sit within 0.2 of the column's top motion-blocking height, so
        // floors under a roof or ledge do not splash.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z));
        return Math.abs(top - y) < 0.2 && Surroundings.rainFalls(level, BlockPos.containing(x, y, z));
    }

    private static float[][] throwDrops(float x, float y, float z, float ux, float uz,
            float force, float size) {
        // Size is clamped to 0.4..1.8. Force 1 at size 1 throws 16 drops, and force 0 at size 0.4
        // throws 3; the minimum is 2.
        float big = Math.max(0.4f, Math.min(1.8f, size));
        int count = Math.max(2, Math.round((7 + 9 * force) * big));
        float[][] drops = new float[count][];
        // Landings pass a zero direction, which spreads the drops evenly in a full circle.
        boolean around = ux == 0 && uz == 0;
        for (int i = 0; i < count; i++) {
            // Fan the crown forward and slightly back; mostly forward (we're walking that way).
            float sx, sz;
            if (around) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                sx = (float) Math.cos(a);
                sz = (float) Math.sin(a);
            } else {
                // 80% of drops go forward with a 0.9 rad spread, and the rest go backward around
                // π.
                double a = RANDOM.nextFloat() < 0.8f
                        ? RANDOM.nextGaussian() * 0.9
                        : Math.PI + RANDOM.nextGaussian() * 0.6;
                // Rotates the travel unit vector by angle a.
                sx = (float) (ux * Math.cos(a) - uz * Math.sin(a));
                sz = (float) (uz * Math.cos(a) + ux * Math.sin(a));
            }
            float out = (0.35f + RANDOM.nextFloat() * (0.6f + 0.7f * force)) * (float) Math.sqrt(big);
            float up = 0.45f + RANDOM.nextFloat() * (0.7f + 0.8f * force);
            float r = 0.05f + RANDOM.nextFloat() * 0.07f * big;
            // Layout: x, y, z, vx, vy, vz, size; y starts 0.01 up, which Step.flight relies on.
            drops[i] = new float[] {
                    x + sx * r, y + 0.01f, z + sz * r,
                    sx * out, up, sz * out,
                    0.004f + RANDOM.nextFloat() * 0.005f};
        }
        return drops;
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        double time = StormState.time;
        // Also drops steps stamped later than now, which happens when the clock goes backwards.
        STEPS.removeIf(s -> time - s.time > STEP_LIFE || time < s.time);
        if (level == null || mc.player == null || !active()) {
            // Clearing makes every entity start from a fresh snapshot when splashing resumes.
            WALKED.clear();
            return;
        }
        // Returns after pruning, so state stays frozen while paused.
        if (mc.isPaused()) return;

        AABB area = mc.player.getBoundingBox().inflate(REACH, 6, REACH);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area,
                e -> e.isAlive() && !e.isSpectator())) {
            // New entries start at the current position, so the first delta is zero.
            double[] s = WALKED.computeIfAbsent(entity,
                    e -> new double[] {e.getX(), e.getZ(), 0, 0, e.getY(),
                            e.onGround() ? 1 : 0, 0});
            double dx = entity.getX() - s[0];
            double dz = entity.getZ() - s[1];
            double dy = entity.getY() - s[4];
            // A landing is on-ground now but not on the previous tick.
            boolean landed = entity.onGround() && s[5] < 0.5;
            // Read before s[6] is overwritten below.
            double lastFall = s[6];
            s[0] = entity.getX();
            s[1] = entity.getZ();
            s[4] = entity.getY();
            s[5] = entity.onGround() ? 1 : 0;
            // Downward distance per tick while airborne; 0 on the ground.
            s[6] = entity.onGround() ? 0 : Math.max(0, -dy);
            double moved = Math.sqrt(dx * dx + dz * dz);
            // A jump over 1.5 blocks is treated as a teleport; the stride resets and nothing
            // splashes.
            if (entity.isInWater() || moved > 1.5 || STEPS.size() >= MOST_STEPS) {
                s[2] = 0;
                continue;
            }
            // Width relative to 0.6, clamped 0.25..2.2; a width of 1.4 gives 2.33, which clamps to
            // 2.2.
            float size = Math.max(0.25f, Math.min(2.2f, entity.getBbWidth() / 0.6f));

            // Landing: a splash directly under the feet, force by fall speed.
            if (landed && lastFall > 0.05) {
                // A fall of 0.3 per tick gives force (0.3 − 0.05) / 0.5 = 0.5.
                float force = (float) Math.max(0, Math.min(1, (lastFall - 0.05) / 0.5));
                add(level, mc, entity, entity.getX(), entity.getY(), entity.getZ(), 0, 0, force,
                        size, time);
                s[2] = 0;
                continue;
            }

            // Walking: a splash per foot, alternating sides, when the accumulated stride allows.
            if (!(entity instanceof LivingEntity) || !entity.onGround()) {
                s[2] = 0;
                continue;
            }
            s[2] += moved;
            double stride = STRIDE * Math.max(0.6, Math.min(1.6, size));
            // Subtracting one stride keeps the overshoot, so stride spacing does not drift.
            if (s[2] < stride) continue;
            s[2] -= stride;
            // Flips feet each stride; the first stride lands on side +1 because s[3] starts at 0.
            s[3] = s[3] > 0 ? -1 : 1;
            double side = s[3] * 0.13 * Math.min(1.5, size);
            float ux = (float) (moved > 1e-4 ? dx / moved : 0);
            float uz = (float) (moved > 1e-4 ? dz / moved : 0);
            // Offsets sideways along (−uz, ux) and 0.15 ahead.
            double fx = entity.getX() - uz * side + ux * 0.15;
            double fz = entity.getZ() + ux * side + uz * 0.15;
            // Movement of 0.12 per tick gives force 0 and 0.28 gives 1; 0.2 gives 0.5.
            float force = (float) Math.max(0, Math.min(1, (moved - 0.12) / 0.16));
            add(level, mc, entity, fx, entity.getY(), fz, ux, uz, force, size, time);
        }

        // Drop bookkeeping for entities we've lost.
        Iterator<Map.Entry<Entity, double[]>> it = WALKED.entrySet().iterator();
        // Prunes entities that were removed or are beyond 24 blocks, which is wider than REACH.
        while (it.hasNext()) {
            Entity e = it.next().getKey();
            if (e == null || e.isRemoved() || e.distanceToSqr(mc.player) > 24 * 24) it.remove();
        }
    }

    private static void add(ClientLevel level, Minecraft mc, Entity entity, double x, double y,
            double z, float ux, float uz, float force, float size, double time) {
        // Only splash where there is standing water under this foot.
        if (!puddleAt(level, x, y, z)) return;
        // Light is sampled just above the foot so the floor block itself does not darken it.
        BlockPos at = BlockPos.containing(x, y + 0.1, z);
        int packed = Light.at(level, at);
        float day = Light.day();
        STEPS.add(new Step((float) x, (float) y, (float) z, time, force,
                Light.bright(packed, day), RANDOM.nextFloat(), entity == mc.player, size,
                throwDrops((float) x, (float) y, (float) z, ux, uz, force, size)));
        // Counts only steps that found water.
        stepped++;
    }
}
