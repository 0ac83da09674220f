package dev.squall.client;

import dev.squall.client.render.SkyPainter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.LightLayer;

/** Finds real bolts for the storm to hang its flashes off. */
public final class Strikes {
    private Strikes() {}

    /** The speed of sound, for turning a bolt's distance into the time the crack takes to arrive. */
    public static final double SOUND_SPEED = 343.0;

    /** How long a strike is kept after it falls, seconds. */
    private static final double LIFE = 30.0;

    /** A struck bolt: where it hit, and the stroke timeline the renderer flashes along. */
    public static final class Strike {
        /** Where the bolt struck. */
        public final double x;
        public final double y;
        public final double z;
        /** When the first stroke fell. */
        public final double time;
        /** Distance from the listener at spawn, for the thunder's travel time. */
        public final double distance;

        /** Offsets of each stroke from {@link #time}, seconds. */
        final float[] at;
        /** Strength of each stroke, the first the heaviest. */
        final float[] power;
        public boolean heard;

        Strike(double x, double y, double z, double time, double distance, float[] at, float[] power) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.time = time;
            this.distance = distance;
            this.at = at;
            this.power = power;
        }

        /** The light this bolt throws at time {@code now}. */
        public float light(double now) {
            double t = now - time;
            float sum = 0f;
            for (int i = 0; i < at.length; i++) {
                double since = t - at[i];
                if (since < 0.0) {
                    continue;
                }
                // Each stroke ramps up over 6 ms and decays with a 40 ms time constant: 6 ms after
                // a power-1 stroke the light is about 0.86, and 40 ms after it is about 0.37.
                sum += power[i] * (float) (Math.min(1.0, since / 0.006) * Math.exp(-since / 0.04));
            }
            // a faint glow that fades out over the first half second
            if (t >= 0.0 && t < 0.5) {
                sum += 0.12f * (float) (1.0 - t / 0.5);
            }
            return sum;
        }
    }

    private static final List<Strike> STRIKES = new ArrayList<>();
    /** Bolts already claimed. Weak so a bolt that despawned is forgotten. */
    private static final Map<Entity, Boolean> SEEN = new WeakHashMap<>();
    private static final Random RANDOM = new Random();

    /** Bolts caught over the session. */
    private static int struck;

    /** Frames that lit the real strikes. */
    private static int litFrames;

    /** How much sky the player sees, [0,1], smoothed over ticks. */
    private static float seen = 1.0f;

    public static List<Strike> strikes() {
        return STRIKES;
    }

    public static int struck() {
        return struck;
    }

    /** Records that one frame lit the real strikes. */
    public static void lit() {
        litFrames++;
    }

    public static int litFrames() {
        return litFrames;
    }

    /** Sky visibility, [0,1]. */
    public static float seen() {
        return seen;
    }

    /** Eases {@link #seen} toward the sky light at the player's eyes, mapping sky light 3..12
     *  to 0..1. */
    private static void look(Minecraft mc) {
        BlockPos head = BlockPos.containing(mc.player.getEyePosition());
        int sky = mc.level.getBrightness(LightLayer.SKY, head);
        // Sky light 7 gives 4/9, about 0.44; 3 or less gives 0, and 12 or more gives 1.
        float target = Math.max(0f, Math.min(1f, (sky - 3) / 9f));
        // Moves a quarter of the way to the target each tick.
        seen += (target - seen) * 0.25f;
    }

    /** True when real strikes are tracked and lit. */
    public static boolean active() {
        return SkyPainter.active() && SquallClient.config().closeStrikes();
    }

    /** Drops strikes that have expired and claims the bolts spawned since last tick. */
    public static void tick(Minecraft mc) {
        double time = StormState.time;
        // Also drops strikes stamped after the current time, which happens when storm time goes
        // back.
        STRIKES.removeIf(s -> time - s.time > LIFE || time < s.time);
        if (mc.level == null || mc.player == null) {
            // Without a world, claimed bolts are forgotten and sky visibility resets to full.
            SEEN.clear();
            seen = 1.0f;
            return;
        }
        look(mc);

        for (Entity entity : mc.level.entitiesForRendering()) {
            // The bolt is claimed before active() is checked, so one that spawns while strikes are
            // off is never picked up later.
            if (entity instanceof LightningBolt && SEEN.put(entity, Boolean.TRUE) == null && active()) {
                // 2 to 4 strokes; the first is always full power, the rest 0.45..0.95.
                int strokes = 2 + RANDOM.nextInt(3);
                float[] at = new float[strokes];
                float[] power = new float[strokes];
                // strokes follow each other 40..130 ms apart
                float t = 0f;
                for (int i = 0; i < strokes; i++) {
                    at[i] = t;
                    power[i] = i == 0 ? 1.0f : 0.45f + RANDOM.nextFloat() * 0.5f;
                    t += 0.04f + RANDOM.nextFloat() * 0.09f;
                }
                STRIKES.add(new Strike(entity.getX(), entity.getY(), entity.getZ(), time,
                        Math.sqrt(entity.distanceToSqr(mc.player.getEyePosition())), at, power));
                struck++;
            }
        }
    }

    /**
     * The brightest flash any held bolt throws at {@code now}, as {x, y, z, intensity}, or null
     * when none is bright enough.
     */
    public static double[] flash(double now) {
        double[] best = null;
        for (Strike s : STRIKES) {
            float light = s.light(now);
            // Nearness halves at 90 blocks (1 at the strike, 0.5 at 90, 0.2 at 180), so the
            // brightness factor runs from 1.85 down toward 0.25.
            float near = (float) (1.0 / (1.0 + Math.pow(s.distance / 90.0, 2.0)));
            // nearby strikes flash brighter; the flash sits above the strike point
            float brightness = light * (0.25f + 1.6f * near) * seen * SquallClient.config().strength() / 100f;
            // Strength is a percent; only flashes above 0.01 count, and the brightest wins.
            if (brightness > 0.01f && (best == null || brightness > best[3])) {
                best = new double[]{s.x, s.y + 20.0, s.z, brightness};
            }
        }
        return best;
    }
}
