package dev.squall.client;

import dev.squall.config.SquallConfig;
import dev.squall.core.Storm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** The storm's sounds.
 *
 * <p>The rain hiss scales with how open the listener is; roofs, leaves and water add their
 * own layers when standing under them.</p> */
public final class StormSounds {
    private StormSounds() {}

    private static final SoundEvent ROOF = SoundIds.event("rain.roof");
    private static final SoundEvent LEAVES = SoundIds.event("rain.leaves");
    private static final SoundEvent ON_WATER = SoundIds.event("rain.water");
    private static final SoundEvent ON_STONE = SoundIds.event("rain.stone");
    private static final SoundEvent SNOW = SoundIds.event("snow.wind");
    // small bright sounds for leaf and puddle drips
    private static final SoundEvent DRIP_WATER = SoundIds.event("drip.water");
    private static final SoundEvent DRIP_HARD = SoundIds.event("drip.hard");
    private static final SoundEvent DRIP_SOFT = SoundIds.event("drip.soft");
    private static final SoundEvent DRIP_TRICKLE = SoundIds.event("drip.trickle");
    private static final SoundEvent STEP_SPLASH = SoundIds.event("step.splash");
    private static final double STEP_HEARD = 16.0;     // beyond this footfalls are filtered out
    private static final SoundEvent STRIKE_NEAR = SoundIds.event("strike.near");
    private static final SoundEvent STRIKE_FAR = SoundIds.event("strike.far");
    private static final double CRACK_REACH = 70.0;   // beyond this strikes play the far sound
    /** Strike sounds played this session. */
    private static int strikeSounds;
    private static final double DRIP_HEARD = 10.0;    // beyond this drips are skipped
    private static final int MOST_DRIPS_A_TICK = 2;    // most drips played in one tick

    private static Loop roof;
    private static int dripSounds;
    private static Loop leaves;
    private static Loop onWater;
    private static Loop onStone;
    private static Loop snow;

    // one thunder per flash slot; the minimum value guarantees the first slot never matches
    private static long lastFlashSlot = Long.MIN_VALUE;
    private static final List<double[]> THUNDER = new ArrayList<>(); // [fireAt, loudness]
    private static int thunders;
    private static final RandomSource RANDOM = RandomSource.create();

    /** Roof-drum loop volume as last computed; 0 until sounds start. */
    public static float roofVolume() {
        return roof == null ? 0.0f : roof.getVolume();
    }

    /** Leaf-hiss loop volume as last computed. */
    public static float leavesVolume() {
        return leaves == null ? 0.0f : leaves.getVolume();
    }

    public static float waterVolume() {
        return onWater == null ? 0.0f : onWater.getVolume();
    }

    public static float stoneVolume() {
        return onStone == null ? 0.0f : onStone.getVolume();
    }

    /** Thunder claps played this session. */
    public static int thunders() {
        return thunders;
    }

    /** Drips, trickles and footstep splashes played this session. */
    public static int dripSounds() {
        return dripSounds;
    }

    /** True while real lightning strikes get their own sounds here. */
    public static boolean handlesStrikes() {
        return active() && Strikes.active();
    }

    /** Close cracks and far rumbles played for real strikes. */
    public static int strikeSounds() {
        return strikeSounds;
    }

    /** Sounds play only when enabled and no shader pack is in use. Checked on every call, so
     *  toggling shaders takes effect mid-session. */
    public static boolean active() {
        SquallConfig config = SquallClient.config();
        return config.enabled() && config.stormSounds() && !Compat.shaderPackInUse();
    }

    /** Scales the rain hiss by how exposed the listener is and by how much of it the
     *  dedicated surface layers already cover. */
    public static float rainVolume(float volume) {
        if (!active()) {
            return volume;
        }
        // what the dedicated surface layers are already saying
        float taken = 0.3f * Math.min(1.0f, Surroundings.water + Surroundings.hard
                + Surroundings.foliage);
        // The surface layers take at most 30% of the hiss: water 0.5 plus hard 0.8 caps their sum
        // at 1, so the hiss keeps 0.7 of its level. With indoor() at 1, roof 1 and walls 0, the
        // middle factor is 1 - 0.65 - 0.2 = 0.15.
        return volume * Surroundings.open
            * (1.0f - 0.65f * Surroundings.indoor()
                - 0.2f * Surroundings.roof * (1.0f - Surroundings.walls))
            * (1.0f - taken);
    }

    /** How much rain the listener actually hears: rain around them times how open they are. */
    private static double heard() {
        return Surroundings.rainy * Surroundings.open;
    }

    /** Rain hiss sits a touch lower under cover, so close footfalls and campfires stay
     *  readable while sheltered. */
    public static float rainPitch(float pitch) {
        // With indoor() at 1 the hiss drops to three quarters of its pitch.
        return active() ? pitch * (1.0f - 0.25f * Surroundings.indoor()) : pitch;
    }

    /** Called once per client tick. */
    public static void tick(Minecraft mc) {
        // Leaving the world or switching the sounds off also drops queued claps, so none fires
        // later from an old schedule.
        if (mc.level == null || !active()) {
            stopLoops(mc);
            THUNDER.clear();
            return;
        }
        Surroundings.tick(mc);

        // Below this rain level every loop is stopped, and each is rebuilt from near silence once
        // rain returns.
        if (StormState.rain > 0.02f) {
            // the loops stay attached, so sheltering turns them down instead of restarting them
            if (roof == null || (mc.getSoundManager() != null && !mc.getSoundManager().isActive(roof))) {
                // Walls lift the drum from 45% to 100%: rain 1, roof 1, walls 0 and heard() 1 give
                // 0.405, and walls 1 gives 0.9.
                roof = new Loop(ROOF, () -> StormState.snowing ? 0.0
                    : StormState.rain * Surroundings.roof * (0.45 + 0.55 * Surroundings.walls) * 0.9 * heard());
                mc.getSoundManager().play(roof);
            }
            if (leaves == null || !mc.getSoundManager().isActive(leaves)) {
                leaves = new Loop(LEAVES, () -> StormState.snowing ? 0.0
                    : StormState.rain * heard() * Math.min(1.0,
                        Surroundings.leaves * 0.75 + Surroundings.foliage * 0.45 * (1.0 - Surroundings.indoor())));
                mc.getSoundManager().play(leaves);
            }
            if (onWater == null || !mc.getSoundManager().isActive(onWater)) {
                onWater = new Loop(ON_WATER, () -> StormState.snowing ? 0.0
                    : StormState.rain * Math.min(1.0, Surroundings.water * 0.85)
                    * (1.0 - 0.7 * Surroundings.indoor()) * Surroundings.open);
                mc.getSoundManager().play(onWater);
            }
            // rain on hard surfaces nearby
            if (onStone == null || !mc.getSoundManager().isActive(onStone)) {
                onStone = new Loop(ON_STONE, () -> StormState.snowing ? 0.0
                    : StormState.rain * Math.min(1.0, Surroundings.hard * 0.7)
                        * (1.0 - 0.7 * Surroundings.indoor()) * Surroundings.open);
                mc.getSoundManager().play(onStone);
            }
            if (snow == null || !mc.getSoundManager().isActive(snow)) {
                // The only loop that sounds while snowing; the four rain loops aim for 0 then and
                // ease out.
                snow = new Loop(SNOW, () -> StormState.snowing
                    ? StormState.rain * 0.5 * (1.0 - 0.6 * Surroundings.indoor()) * Surroundings.open : 0.0);
                mc.getSoundManager().play(snow);
            }
        } else {
            stopLoops(mc);
        }

        // Thunder and strikes run even when rain is below the loop threshold.
        tickThunder(mc);
        tickStrikes(mc);
        if (SquallClient.config().dripSounds()) {
            tickDrips(mc);
            tickSteps(mc);
        }
    }

    /** Plays footfalls that entities recorded, filtered to the ones the player could plausibly
     *  hear under the storm. */
    private static void tickSteps(Minecraft mc) {
        if (mc.player == null || mc.isPaused()) {
            return;
        }
        for (Footsteps.Step s : Footsteps.steps()) {
            if (s.heard) {
                continue;
            }
            // A step is marked heard before the distance test, so one out of range is dropped for
            // good, not retried when the player comes closer.
            s.heard = true;
            // far splashes drown under the rain and the rest of the world too
            if (mc.player.distanceToSqr(s.x, s.y, s.z) > STEP_HEARD * STEP_HEARD) {
                continue;
            }
            // big splashes are louder and lower
            float big = Math.min(1.6f, s.size);
            // A player's step at force 1 and size 1 plays at 0.11 * 1.1 * 1.0 = 0.121. Size 1.6
            // divides pitch by 1.6^0.25, about 1.12, and the result is held within 0.85..1.4.
            float volume = (s.player ? 0.11f : 0.075f) * (0.85f + 0.25f * s.force)
                * (0.4f + 0.6f * Math.min(1.0f, big));
            float pitch = (0.92f + RANDOM.nextFloat() * 0.16f) / (float) Math.pow(
                Math.max(0.5f, big), 0.25);
            playAt(mc, STEP_SPLASH, volume, Math.max(0.85f, Math.min(1.4f, pitch)),
                s.x, s.y, s.z);
        }
    }

    /** Plays the nearest drips the listener can hear. Each drip is heard when its drop lands,
     *  so the timing matches what is falling above the player. */
    private static void tickDrips(Minecraft mc) {
        if (mc.player == null || mc.isPaused() || !Drips.active()) {
            return;
        }
        double time = StormState.time;
        double ex = mc.player.getX();
        double ey = mc.player.getEyeY();
        double ez = mc.player.getZ();
        int played = 0;
        for (Drips.Point p : Drips.points()) {
            // At most two drips a tick, taken in the order Drips.points() gives them; later points
            // wait for a later tick.
            if (played >= MOST_DRIPS_A_TICK) {
                break;
            }
            double dx = p.x - ex;
            // Distance runs from the eyes to the floor where the drop lands, not to where it
            // hangs.
            double dy = p.floor - ey;
            double dz = p.z - ez;
            if (dx * dx + dy * dy + dz * dz > DRIP_HEARD * DRIP_HEARD) {
                continue;
            }
            // a drip landing in water or a puddle
            boolean wet = p.water || Drips.intoPuddle(p);
            // Reads as (runs and wet) or pouring; both play the trickle instead of single drops.
            if (p.runs && wet || p.pouring()) {
                // a steady trickle, repeated every couple of seconds while it keeps running
                if (time >= p.nextHeard || time < p.nextHeard - 10.0) {
                    // Repeats every 1.4..2.0 s. This also runs when the stored time sits over 10 s
                    // ahead, so storm time jumping back does not silence the trickle.
                    p.nextHeard = time + 1.4 + RANDOM.nextDouble() * 0.6;
                    // 0.03 with no rain, up to 0.16 at full rain.
                    playAt(mc, DRIP_TRICKLE, 0.13f * StormState.rain + 0.03f,
                        0.85f + RANDOM.nextFloat() * 0.3f, p.x, p.floor, p.z);
                    played++;
                }
                continue;
            }
            // fire as each drop lands, not when it is queued
            double since = p.since(time);
            // A running drip lands at once; a hanging one lands after it hangs and falls.
            double land = p.runs ? 0.0 : p.hang() + p.fall();
            long drop = p.drop(time);
            // Each drop number plays once; p.heard holds the last one handled.
            if (since < land || p.heard == drop) {
                continue;
            }
            // Marked before the staleness test, so a drop that landed over 0.25 s ago is skipped
            // for good and takes no slot of the budget.
            p.heard = drop;
            // a drop that landed long ago stays silent; do not let it pile onto the budget
            if (since - land > 0.25) {
                continue;
            }
            // running drips are quieter
            float pitch = 0.85f + RANDOM.nextFloat() * 0.35f;
            float quiet = p.runs ? 0.45f : 1.0f;
            if (wet) {
                playAt(mc, DRIP_WATER, 0.17f * quiet, pitch, p.x, p.floor, p.z);
            } else {
                if (p.hard) {
                    playAt(mc, DRIP_HARD, 0.22f * quiet, pitch, p.x, p.floor, p.z);
                } else {
                    playAt(mc, DRIP_SOFT, 0.14f * quiet, pitch, p.x, p.floor, p.z);
                }
            }
            played++;
        }
    }

    /** Plays a small bright sound positioned at a block. */
    private static void playAt(Minecraft mc, SoundEvent sound, float volume, float pitch,
                               double x, double y, double z) {
        mc.getSoundManager().play(new OneShot(sound, volume, pitch,
            SoundInstance.Attenuation.LINEAR, x, y, z, false));
        // Counts footstep splashes as well as drips, since both go through here.
        dripSounds++;
    }

    /** Picks out cloud flashes and schedules their claps behind them. */
    private static void tickThunder(Minecraft mc) {
        SquallConfig config = SquallClient.config();
        if (config.cloudFlashes() && StormState.thunder > 0.05f) {
            // the storm's flash schedule, so the peal follows a flash
            Storm.Flash flash = Storm.flash(StormState.time, StormState.thunder, config.flashFrequency());
            // Slots are 1.5 s wide, so at most one clap is queued per slot however many flashes
            // fall in it.
            long slot = (long) Math.floor(StormState.time / 1.5);
            if (flash != null && slot != lastFlashSlot) {
                lastFlashSlot = slot;
                // the clap follows 1.2 s..5.7 s behind the flash, quieter the later it comes
                double delay = 1.2 + RANDOM.nextDouble() * 4.5;
                // Loudness falls linearly from 0.9 at a 1.2 s delay to 0.35 at 5.7 s, then scales
                // by the flash's brightness.
                float loudness = (float) (0.9 - (delay - 1.2) / 4.5 * 0.55) * flash.brightness();
                THUNDER.add(new double[]{StormState.time + delay, loudness});
            }
        }
        Iterator<double[]> due = THUNDER.iterator();
        while (due.hasNext()) {
            double[] clap = due.next();
            // A clap due more than 30 s ahead means storm time went back; it plays now instead of
            // waiting.
            if (StormState.time >= clap[0] || StormState.time < clap[0] - 30.0) {
                due.remove();
                playThunder(mc, (float) clap[1]);
            }
        }
    }

    /** Real lightning: a crack for close strikes and a distant rumble for far ones, arriving at
     *  the speed of sound behind the flash. */
    private static void tickStrikes(Minecraft mc) {
        if (!Strikes.active()) {
            return;
        }
        // Travel time is distance over 343: a bolt 686 blocks off is heard 2 s after it falls.
        for (Strikes.Strike s : Strikes.strikes()) {
            // the crack leaves at the strike and takes travel time to arrive
            if (s.heard || StormState.time < s.time + s.distance / Strikes.SOUND_SPEED) {
                continue;
            }
            s.heard = true;
            // being indoors and snow muffle the strike
            float indoor = Surroundings.indoor();
            // With indoor() at 1 under snow, the strike keeps 0.7 * 0.7 = 0.49 of its volume.
            float muffle = (1.0f - 0.3f * indoor) * (StormState.snowing ? 0.7f : 1.0f);
            float pitch = (0.9f + RANDOM.nextFloat() * 0.2f) * (1.0f - 0.1f * indoor)
                * (StormState.snowing ? 0.88f : 1.0f);
            if (s.distance < CRACK_REACH) {
                // close strikes get the sharp crack
                float volume = (float) (1.0 - 0.35 * s.distance / CRACK_REACH) * muffle;
                play(mc, STRIKE_NEAR, volume, pitch);
            } else {
                // far strikes: quieter and lower the further away
                float volume = (float) Math.max(0.25, Math.min(1.0, 1.15 - s.distance / 300.0)) * muffle;
                // Far volume is 1.15 - d/300, about 0.92 at 70 blocks and held at 0.25 from 270
                // on. Pitch drops 0.01 per 15 blocks past 70 and bottoms at 0.8 from 370 on.
                play(mc, STRIKE_FAR, volume,
                    pitch * (float) Math.max(0.8, 1.0 - (s.distance - CRACK_REACH) / 1500.0));
            }
            strikeSounds++;
        }
    }

    /** Plays a lightning sound in the player's ear rather than out at the strike. */
    private static void play(Minecraft mc, SoundEvent sound, float volume, float pitch) {
        // Relative at the origin with no attenuation, so distance never changes the level.
        mc.getSoundManager().play(new OneShot(sound, volume, pitch,
            SoundInstance.Attenuation.NONE, 0.0, 0, 0, true));
    }

    /** Plays the vanilla thunder sound in the player's ear. */
    private static void playThunder(Minecraft mc, float loudness) {
        // indoors the clap is quieter and lower; under snow the whole storm carries less
        float indoor = Surroundings.indoor();
        float hush = StormState.snowing ? 0.6f : 1.0f;
        // Capped at 1 whatever loudness and thunder level multiply to.
        float volume = Math.min(1.0f, loudness * StormState.thunder
            * (1.0f - 0.35f * indoor) * hush);
        // 0.55..0.75 keeps the clap well below pitch 1, for a low peal.
        float pitch = (0.55f + RANDOM.nextFloat() * 0.2f) * (1.0f - 0.12f * indoor)
            * (StormState.snowing ? 0.85f : 1.0f);
        mc.getSoundManager().play(new OneShot(SoundEvents.LIGHTNING_BOLT_THUNDER, volume, pitch,
            SoundInstance.Attenuation.NONE, 0.0, 0, 0, true));
        thunders++;
    }

    private static void stopLoops(Minecraft mc) {
        if (roof != null) { mc.getSoundManager().stop(roof); roof = null; }
        if (leaves != null) { mc.getSoundManager().stop(leaves); leaves = null; }
        if (snow != null) { mc.getSoundManager().stop(snow); snow = null; }
        if (onWater != null) { mc.getSoundManager().stop(onWater); onWater = null; }
        if (onStone != null) { mc.getSoundManager().stop(onStone); onStone = null; }
    }

    /**
     * A loop whose volume is driven by an ever-changing target value, so hiss fades smoothly as
     * exposure and intensity change instead of popping.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final DoubleSupplier target;

        Loop(SoundEvent event, DoubleSupplier target) {
            super(event, SoundSource.WEATHER, RandomSource.create());
            this.target = target;
            this.looping = true;
            this.delay = 0;
            // Relative with no attenuation: the loop sits on the listener and only its target sets
            // the level.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            // Starts just above zero and fades up; canStartSilent lets the sound manager start it
            // while that quiet.
            this.volume = 0.001f;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            float goal = (float) Math.max(0.0, Math.min(1.0, target.getAsDouble()));
            // Moves 15% of the way to the goal each tick: from 0 toward 1 it reaches about 0.8
            // after 10 ticks.
            volume += (goal - volume) * 0.15f;
            volume = Math.max(volume, 0f);
        }
    }

    /** A simple fire-and-forget sound. Relative ones play in the player's head; non-relative
     *  ones are placed at a point in the world. */
    private static final class OneShot extends AbstractSoundInstance {
        OneShot(SoundEvent event, float volume, float pitch, SoundInstance.Attenuation attenuation,
                double x, double y, double z, boolean relative) {
            // Shares the class RANDOM, unlike Loop, which makes its own.
            super(event, SoundSource.WEATHER, RANDOM);
            this.volume = volume;
            this.pitch = pitch;
            this.attenuation = attenuation;
            this.x = x;
            this.y = y;
            this.z = z;
            this.relative = relative;
            this.looping = false;
            this.delay = 0;
        }
    }
}
