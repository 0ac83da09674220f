package dev.squall.client.render;

import dev.squall.client.Compat;
import dev.squall.client.Drips;
import dev.squall.client.Footsteps;
import dev.squall.client.Light;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;
import dev.squall.core.Rain;
import dev.squall.core.Rng;
import dev.squall.core.Vec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Draws the falling rain: streaked raindrops, ground splashes, and the rings
/// rain makes on water, plus the dripping layer (beads, pours and step spray).
///
/// The columns to draw arrive flat, as one int[] with [#STRIDE] numbers per
/// column, through [#queue], and are drained by [#drawQueued]. Each layer is
/// filled into a CPU-side [GpuMesh] and drawn with its own pipeline every frame.
public final class RainPainter {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /// How many blocks below a column's bottom a wind-blown drop may keep
    /// falling to reach the ground where it lands.
    private static final int BELOW = 48;

    /// Distance over which a drop that never lands fades out above its floor.
    private static final float FADE = 4.0f;

    /// Splashes and drops counted in the extended (below-column) part of
    /// the last rain draw.
    private static int lowSplashes;
    private static int lowDrops;

    /// Ints per queued column: x, z, bottom, top and light.
    public static final int STRIDE = 5;

    /// The layers drawn, each with its own draw count and failure latch.
    public enum Layer { DROPS, SPLASHES, RIPPLES }

    private static final GpuPipeline DROP = new GpuPipeline(
            "rain_drop", "rain", "rain_drop", true, GpuPipeline.Blend.TRANSLUCENT, true);
    private static final GpuPipeline SPLASH = new GpuPipeline(
            "rain_splash", "rain", "rain_splash", true, GpuPipeline.Blend.TRANSLUCENT, true);
    private static final GpuPipeline RIPPLE = new GpuPipeline(
            "rain_ripple", "rain", "rain_ripple", true, GpuPipeline.Blend.PREMULTIPLIED, true);
    /// The dripping layer: beads that hang, pinch off and fall.
    private static final GpuPipeline DRIP = new GpuPipeline(
            "drip", "rain", "drip", true, GpuPipeline.Blend.TRANSLUCENT, true);
    /// Every pipeline this class draws with.
    private static final List<GpuPipeline> PIPELINES = List.of(DROP, SPLASH, RIPPLE, DRIP);

    /// Successful draws per layer.
    private static final int[] DRAWS = new int[Layer.values().length];

    /// The latched layers: one that broke stays broken for the session, so each
    /// has one report instead of one per frame.
    private static final Set<Layer> BROKEN = EnumSet.noneOf(Layer.class);

    /// Meshes kept alive for a few frames after drawing, since the GPU may
    /// still be reading them.
    private static final Deque<GpuMesh> RETIRED = new ArrayDeque<>();
    /// The frame, by [SkyPainter#frames()], each mesh of [#RETIRED] was retired in, in the same order.
    private static final Deque<Integer> RETIRED_AT = new ArrayDeque<>();
    private static final int KEEP_FRAMES = 3;

    /// The columns queued for the next rain draw, [#STRIDE] numbers each.
    private static int[] queued = new int[0];

    /// How many columns of [#queued] are live.
    private static int queuedCount;

    /// How heavily the queued columns are raining.
    private static float queuedIntensity;

    private RainPainter() {
    }

    /// Every rain pipeline.
    public static List<GpuPipeline> pipelines() { return PIPELINES; }

    /// Draws made on one layer.
    public static int draws(Layer layer) {
        // The array is sized from Layer.values(), so adding a layer needs no change here.
        return DRAWS[layer.ordinal()];
    }

    /// Whether a layer broke this session.
    public static boolean broken(Layer layer) {
        return BROKEN.contains(layer);
    }

    /// Whether rain runs as Squall's drops rather than the vanilla fall.
    public static boolean replacesRain() {
        // Once the DROPS layer has latched broken, this is false for the rest of the session.
        return SkyPainter.active() && SquallClient.config().realisticRain()
                && !BROKEN.contains(Layer.DROPS) && !Compat.particleRain();
    }

    /// Whether vanilla rain splashes should be hidden, because Squall draws its own.
    public static boolean hidesVanillaSplashes() {
        return replacesRain() && SquallClient.config().splashes();
    }

    /// Queues the columns for the next rain draw.
    public static void queue(int[] columns, int count, float intensity) {
        // The caller's array is kept as is, not copied, so it must not be refilled until
        // drawQueued has run.
        queued = columns;
        queuedCount = count;
        queuedIntensity = intensity;
    }

    /// Whether any rain columns are queued.
    public static boolean queued() {
        return queuedCount > 0;
    }

    /// Whether drips want drawing at all.
    public static boolean dripsPending() {
        return Drips.active()
                && (!Drips.points().isEmpty() || !Footsteps.steps().isEmpty());
    }

    /// Draws the queued rain columns and clears the queue.
    public static void drawQueued(Object pass, Matrix4f modelView,
                                  double camX, double camY, double camZ) {
        var count = queuedCount;
        // The count is cleared before drawing, so a draw that returns early or throws does not
        // redraw the same columns next frame. The array itself stays referenced until the next
        // queue call.
        queuedCount = 0;
        draw(pass, modelView, camX, camY, camZ, queued, count, queuedIntensity);
    }

    /// Draws the rain for a pass: drops, splashes and ripples.
    ///
    /// @param pass         the pass this draws into
    /// @param modelView    the camera view matrix
    /// @param camX         camera position (the quads are built camera-relative)
    /// @param columns      the columns worth drawing, [#STRIDE] numbers
    ///                     each, packed from index 0
    /// @param count        how many of `columns` are live
    /// @param intensity    how heavily it is raining
    public static void draw(Object pass, Matrix4f modelView, double camX, double camY, double camZ,
                            int[] columns, int count, float intensity) {
        // The counters are reset before any early return, so a frame without rain reports zero
        // instead of the last counts.
        lowSplashes = 0;
        lowDrops = 0;
        retire();
        if (count <= 0) return;

        SquallConfig config = SquallClient.config();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        int perColumn = Rain.drops(intensity, config.rainDensity());
        if (perColumn <= 0) return;

        // Example: thunder 0 gives wind (1.2, 0.6) and thunder 1 gives (3.6, 1.6).
        double time = StormState.time;
        // The wind blows harder in a thunderstorm.
        float windX = 1.2f + 2.4f * StormState.thunder;
        float windZ = 0.6f + 1.0f * StormState.thunder;
        float day = Light.day();

        List<float[]> drops = new ArrayList<>();
        List<float[]> splashes = new ArrayList<>();
        List<float[]> ripples = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int c = 0; c < count; c++) {
            // columns must hold at least count * STRIDE ints.
            int o = c * STRIDE;
            int x = columns[o], z = columns[o + 1], bottom = columns[o + 2], top = columns[o + 3];
            int light = columns[o + 4];
            float cut = top - bottom;
            // This also keeps path / cut below from dividing by zero or a negative length.
            if (cut <= 0.5f) {
                continue;
            }
            // Drops fall at 11 blocks per second; by the column's bottom the
            // wind has carried them this far from the centre.
            float endX = windX * cut * 0.5f / 11;
            float endZ = windZ * cut * 0.5f / 11;
            // Where a wind-blown drop lands; if the ground there is lower, the
            // column extends down to it, at most [BELOW] blocks.
            int gx = (int) Math.floor(x + 0.5f + endX), gz = (int) Math.floor(z + 0.5f + endZ);
            // The heightmap gives the first free y above the top motion-blocking block, so floor -
            // 1 is the block a drop lands on.
            int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, gx, gz);
            boolean extended = ground < bottom;
            // Example: bottom 64 and ground 10 give floor max(10, 16) = 16. That is not the
            // ground, so the column does not land and its drops fade out above y 16.
            int floor = extended ? Math.max(ground, bottom - BELOW) : bottom;
            int ux = extended ? gx : x, uz = extended ? gz : z;
            // An extended column only lands if it reached real ground within range.
            boolean landed = !extended || ground == floor
                    && !mc.level.getBlockState(pos.set(ux, floor - 1, uz)).isAir();
            // An extended column's fall cycle is always cut + BELOW long, whatever depth the
            // ground actually lies at.
            float toFloor = top - floor, path = extended ? cut + BELOW : cut;
            float bright = Light.bright(light, day);
            float warm = Light.warm(light, day);
            // The light at the floor the drop lands on.
            int lowLight = extended && landed
                    ? Light.at(mc.level, pos.set(ux, floor, uz)) : light;
            float lowBright = Light.bright(lowLight, day);
            float lowWarm = Light.warm(lowLight, day);
            // A longer path needs proportionally more drops to stay as dense.
            int here = Math.round(perColumn * (path / cut)
                    * Rain.gust(x + 0.5f, z + 0.5f, time, windX, windZ));
            boolean splashing = landed && config.splashes();
            // This is only read when splashing, so it is null otherwise. The water and soft tests
            // short-circuit on splashing and never touch the null.
            BlockState under = splashing
                    ? mc.level.getBlockState(pos.set(ux, floor - 1, uz)) : null;
            boolean water = splashing && under.getFluidState().is(FluidTags.WATER);
            boolean soft = splashing && !water && soft(under);

            for (int i = 0; i < here; i++) {
                long key = Rain.key(x, z, i);
                float fallen = Rain.fallen(key, time, path);

                if (fallen < toFloor) {
                    // Drift is clamped at the column's bottom, so below it a drop falls straight
                    // down. This matches the vertical tail used for low drops in the mesh.
                    float drift = (Math.min(fallen, cut) - cut * 0.5f) / 11;
                    float px = x + Rain.offset(key, 0) + windX * drift,
                            pz = z + Rain.offset(key, 1) + windZ * drift;
                    float py = top - fallen;
                    // Below the column the drop blends toward the floor's light.
                    boolean low = py < bottom;
                    // A low drop is always in an extended column with floor < py < bottom, so the
                    // divisor is positive. t runs from 0 at the column's bottom to 1 at the floor.
                    float t = low ? (bottom - py) / (bottom - floor) : 0;
                    // A drop that never lands fades out near its floor.
                    float fade = landed ? 1.0f : Math.min(1f, (py - floor) / FADE);
                    drops.add(new float[]{px, py, pz, Math.min(Rain.streak(key), fallen),
                            (bright + (lowBright - bright) * t) * Rain.shade(key),
                            warm + (lowWarm - warm) * t, fade, low ? 1f : 0f});
                    if (low) lowDrops++;
                }

                if (!splashing) {
                    continue;
                }
                // This is the time since the drop last reached its floor, wrapped into one fall
                // cycle. The double modulo keeps it non-negative, since Java's % follows the
                // dividend's sign. Example: fallen 2, toFloor 10, path 20 gives (-8 % 20 + 20) %
                // 20 = 12, divided by the drop's speed.
                float since = ((fallen - toFloor) % path + path) % path / Rain.speed(key);
                // Every impact is tried, but only splashes from extended columns are counted as
                // low.
                if (impact(key, time, path, since, x + Rain.offset(key, 0) + endX,
                        z + Rain.offset(key, 1) + endZ, floor, water, soft, lowBright, config,
                        splashes, ripples)
                        && extended) lowSplashes++;
            }
        }

        float[] eye = {(float) camX, (float) camY, (float) camZ};
        // The fall direction matches the 11 blocks per second fall speed used for drift.
        float[] fall = Vec.normalize(Vec.of(windX, -11f, windZ));
        float[] down = Vec.of(0, -1, 0);
        Vector4f white = new Vector4f(1, 1, 1, 1);
        drawMesh(pass, Layer.DROPS, DROP, modelView, white, "Squall rain drops", drops.size(), w -> {
            for (float[] d : drops) {
                float[] head = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                // Low drops streak straight down. The others streak along the wind-tilted fall
                // direction.
                float[] tail = Vec.sub(head, Vec.scale(d[7] > 0.5f ? down : fall, d[3]));
                float distance = (float) Math.sqrt(Vec.dot(head, head));
                // The side is perpendicular to both the fall direction and the view ray, so the
                // streak faces the camera. When the two are parallel the cross product vanishes
                // and +X is used instead.
                float[] side = Vec.cross(fall, head);
                float len = (float) Math.sqrt(Vec.dot(side, side));
                side = len < 1.0e-5f ? Vec.of(1, 0, 0) : Vec.scale(side, 1 / len);

                // Width grows with distance: 0.008 at the eye, 0.08 at 80 blocks.
                float width = 0.008f + distance * 0.0009f;
                // Streaks close to the eye fade out; thin far streaks lose alpha.
                float near = Math.max(0, Math.min(1, (distance - 0.8f) / 3.2f));
                // The thickness term is 1 up to width 0.0246 and falls to 0.55 at width 0.08. The
                // near term is a smoothstep: 0 within 0.8 blocks and full from 4 blocks.
                float alpha = 0.6f * Math.min(1, 0.016f / width + 0.35f)
                        * near * near * (3 - 2 * near) * d[6];
                float[] s = Vec.scale(side, width);
                // Tint by warmth.
                float r = d[4] * (0.74f + 0.30f * d[5]);
                float g = d[4] * (0.79f + 0.02f * d[5]);
                float b = d[4] * (0.86f - 0.36f * d[5]);
                quad(w, Vec.sub(tail, s), Vec.add(tail, s), Vec.add(head, s), Vec.sub(head, s),
                        r, g, b, alpha);
            }
        });
        drawSplashes(pass, modelView, eye, splashes, "Squall rain splashes");
        drawRipples(pass, modelView, eye, ripples, "Squall rain ripples");
    }

    /// Splashes made in the extended part of columns during the last rain draw.
    public static int lowSplashes() { return lowSplashes; }
    /// Drops drawn below their column's bottom during the last rain draw.
    public static int lowDrops() { return lowDrops; }

    /// Adds the impact of one drop: a ring on water, a splash on other
    /// ground unless it lands in a puddle, and only some splashes on soft ground.
    /// Returns whether a splash was added.
    private static boolean impact(long key, double time, float path, float since, float landX, float landZ,
                       int floor, boolean water, boolean soft, float bright, SquallConfig config,
                       List<float[]> splashes, List<float[]> ripples) {
        if (water) {
            // A ring lives 0.65 seconds and a splash 0.35 seconds. The fourth value is age scaled
            // to 0 to 1.
            if (since < 0.65f) {
                ripples.add(new float[]{landX, floor - 0.105f, landZ, since / 0.65f, bright});
            }
            return false;
        }
        // Whether the drop lands in a rendered puddle (with a small margin).
        boolean puddle = config.wetGround() && StormState.puddles > 0.05f
                && Puddles.depth(landX, landZ) > Puddles.threshold(StormState.puddles, config.puddles()) + 0.03f;
        // On soft ground only drops whose shade(key * 7) exceeds 0.88 splash. The multiplied key
        // gives a draw independent of the drop's own shade.
        if (!puddle && since < 0.35f && !(soft && Rain.shade(key * 7L) <= 0.88f)) {
            // The seed changes once per fall period, so each landing of the same drop picks a new
            // splash.
            float seed = (float) Rng.unit(key * 31L + (long) Math.floor(time / Rain.period(key, path)));
            // The last value is 1 on hard ground and 0 on soft.
            splashes.add(new float[]{landX, floor + 0.004f, landZ, since / 0.35f, bright, seed, soft ? 0 : 1});
            return true;
        }
        return false;
    }

    /// Draws the dripping layer: running water, hanging and falling beads,
    /// pours, footstep spray, and the splashes and rings where drips land.
    public static void drawDrips(Object pass, Matrix4f modelView, double camX, double camY, double camZ) {
        // This runs even when there is nothing to draw.
        Drips.drawn();
        if (!Drips.active()
                || Drips.points().isEmpty() && Footsteps.steps().isEmpty()) return;
        retire();

        SquallConfig config = SquallClient.config();
        double time = StormState.time;
        float[] eye = {(float) camX, (float) camY, (float) camZ};

        List<float[]> beads = new ArrayList<>();
        List<float[]> drops = new ArrayList<>();
        List<float[]> splashes = new ArrayList<>();
        List<float[]> ripples = new ArrayList<>();

        for (Drips.Point p : Drips.points()) {
            double since = p.since(time);
            double hang = p.hang();
            double fall = p.fall();
            float r = p.light * (0.74f + 0.30f * p.warm);
            float g = p.light * (0.79f + 0.02f * p.warm);
            float b = p.light * (0.86f - 0.36f * p.warm);

            // A run of water: a flickering vertical streak.
            if (p.runs) {
                float flicker = 0.7f + 0.3f * (float) Math.sin(
                        time * 23.0 + p.x * 7.0 + p.z * 5.0);
                float rivulet = 0.16f + 0.08f * flicker;
                // Layout: x, y, z, length, width, r, g, b, alpha. The streak runs upward from the
                // floor by its length.
                beads.add(new float[]{p.x, p.floor, p.z, rivulet, 0.006f,
                        r, g, b, 0.5f * flicker});
                if (!config.splashes()) continue;
                float age = (float) since;
                boolean pooled = Drips.intoPuddle(p);
                if ((p.water || pooled) && age < 0.65f) {
                    // On water the ring sits at the floor. In a puddle it is lifted 0.006.
                    ripples.add(new float[]{p.x, p.water ? p.floor
                            : p.floor + 0.006f, p.z, age / 0.65f, p.light});
                } else if (!p.water && !pooled && age < 0.35f) {
                    float seed = (float) Rng.unit(
                            p.drop(time) * 7919L + (long) (p.x * 131f));
                    splashes.add(new float[]{p.x, p.floor + 0.004f, p.z,
                            age / 0.35f, p.light * 0.8f, seed,
                            p.hard ? 1 : 0});
                }
                continue;
            }

            if (p.pouring()) {
                addPour(p, time, r, g, b, config.splashes(), drops, splashes, ripples);
                continue;
            }

            // The bead at the lip, growing while it hangs.
            float grow = since < hang ? (float) (since / hang) : 0;
            // The radius grows from 0.009 to 0.031 over the hang.
            float bead = 0.009f + 0.022f * grow * grow;
            float neck = 0.35f + 0.9f * grow;
            // The centre sits bead * (1 + neck) below the lip. The quad's top, radius * d[5] above
            // the centre, touches p.y exactly. Layout: x, y, z, radius, kind (1 hanging, 0
            // falling), top stretch, r, g, b, alpha.
            drops.add(new float[]{p.x, p.y - bead * (1 + neck), p.z, bead, 1,
                    1 + neck, r, g, b, 0.95f});
            if (since < hang) {
                continue;
            }
            if (since - hang < fall) {
                // Released and falling.
                float t = (float) (since - hang);
                float speed = (float) (Drips.GRAVITY * t);
                float radius = 0.026f + 0.010f * (float) p.phase;
                // This is free fall from rest. Example: t 0.2 s drops 0.196 blocks at speed 1.96,
                // so blur is 0.039.
                float centre = p.y - radius - 4.9f * t * t;
                // Smear grows with speed.
                float blur = Math.min(0.35f, speed * 0.02f);
                drops.add(new float[]{p.x, centre, p.z, radius, 0,
                        1 + blur / radius, r, g, b, 0.95f});
            } else {
                // Landed: a ring on water or in a puddle, a splash elsewhere.
                float age = (float) (since - hang - fall);
                long drop = p.drop(time);
                boolean puddle = Drips.intoPuddle(p);
                if (!config.splashes()) continue;
                if (age < 0.65f && (p.water || puddle)) {
                    ripples.add(new float[]{p.x, p.water ? p.floor
                            : p.floor + 0.006f, p.z, age / 0.65f, p.light});
                } else if (age < 0.35f && !p.water && !puddle) {
                    float seed = (float) Rng.unit(
                            drop * 7919L + (long) (p.x * 131f) + (long) (p.z * 977f));
                    splashes.add(new float[]{p.x, p.floor + 0.004f, p.z,
                            age / 0.35f, p.light, seed, p.hard ? 1 : 0});
                }
            }
        }

        // Spray kicked up by footsteps.
        List<float[]> steps = new ArrayList<>();
        if (config.splashes()) addSteps(time, steps);

        Vector4f white = new Vector4f(1, 1, 1, 1);
        // Drip drops are counted and latched under the DROPS layer. A failure here turns off rain
        // drops too, and replacesRain then returns false.
        drawMesh(pass, Layer.DROPS, DRIP, modelView, white, "Squall drip drops", drops.size(), w -> {
            for (float[] d : drops) {
                float[] c = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                float distance = (float) Math.sqrt(Vec.dot(c, c));
                // A floor that grows with distance keeps far drops from shrinking away.
                float radius = Math.max(d[3], distance * 0.0011f);
                float[] s = Vec.scale(facingSide(c), radius);
                float low = c[1] - radius * 1.05f, high = c[1] + radius * d[5];
                // Hanging beads get u in 9 to 11 and falling ones -1 to 1, so the two kinds have
                // separate ranges.
                float kind = d[4] * 10;
                // Fade out drops right at the camera.
                float near = Math.max(0, Math.min(1, (distance - 0.25f) / 0.8f));
                float alpha = d[9] * near;
                // v runs from the top stretch d[5] down to -1.05, the vertex heights in units of
                // radius.
                w.vertex(c[0] - s[0], high, c[2] - s[2], kind - 1, d[5], d[6], d[7], d[8], alpha);
                w.vertex(c[0] + s[0], high, c[2] + s[2], kind + 1, d[5], d[6], d[7], d[8], alpha);
                w.vertex(c[0] + s[0], low, c[2] + s[2], kind + 1, -1.05f, d[6], d[7], d[8], alpha);
                w.vertex(c[0] - s[0], low, c[2] - s[2], kind - 1, -1.05f, d[6], d[7], d[8], alpha);
            }
        });
        drawMesh(pass, Layer.DROPS, DROP, modelView, white, "Squall drips", beads.size(), w -> {
            for (float[] d : beads) {
                float[] head = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                float[] tail = Vec.of(head[0], head[1] + d[3], head[2]);
                float[] flat = Vec.of(head[0], 0, head[2]);
                float len = (float) Math.sqrt(Vec.dot(flat, flat));
                float[] side = len < 1.0e-4f ? Vec.of(1, 0, 0)
                        : Vec.of(-flat[2] / len, 0, flat[0] / len);
                float distance = (float) Math.sqrt(Vec.dot(head, head));
                float[] s = Vec.scale(side, d[4] + distance * 0.0007f);
                float near = Math.max(0, Math.min(1, (distance - 0.4f) / 1.6f));
                quad(w, Vec.sub(tail, s), Vec.add(tail, s), Vec.add(head, s), Vec.sub(head, s),
                        d[5], d[6], d[7], d[8] * near);
            }
        });
        drawMesh(pass, Layer.DROPS, DROP, modelView, white, "Squall step spray", steps.size(), w -> {
            for (float[] d : steps) {
                // A streak from the previous position to the current one,
                // oriented across the flight.
                float[] head = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                float[] tail = Vec.of(d[3] - eye[0], d[4] - eye[1], d[5] - eye[2]);
                float[] along = Vec.sub(head, tail);
                float[] side = Vec.cross(along, head);
                float len = (float) Math.sqrt(Vec.dot(side, side));
                side = len < 1.0e-6f ? Vec.of(d[6], 0, 0) : Vec.scale(side, d[6] / len);
                quad(w, Vec.sub(tail, side), Vec.add(tail, side),
                        Vec.add(head, side), Vec.sub(head, side),
                        d[7], d[8], d[9], d[10]);
            }
        });
        drawSplashes(pass, modelView, eye, splashes, "Squall drip splashes");
        drawRipples(pass, modelView, eye, ripples, "Squall drip ripples");
    }

    /// A horizontal side vector perpendicular to the view ray, so the quad
    /// faces the camera.
    private static float[] facingSide(float[] at) {
        float len = (float) Math.sqrt(at[0] * at[0] + at[2] * at[2]);
        return len < 1.0e-4f ? Vec.of(1, 0, 0) : Vec.of(-at[2] / len, 0, at[0] / len);
    }

    /// Adds a pouring stream: the bead at its source, the droplets in flight,
    /// and the splash or ring where it meets the ground.
    private static void addPour(Drips.Point p, double time, float r, float g, float b,
                         boolean splash, List<float[]> drops,
                         List<float[]> splashes, List<float[]> ripples) {
        float gravity = (float) Drips.GRAVITY;
        double every = 0.060;
        // A salt from position keeps separate pours from releasing in step.
        long salt = (long) (p.x * 131f) * 31 + (long) (p.z * 977f);

        // The bead at the source, pulsing with each beat.
        float cycle = (float) ((time + p.phase) / every % 1.0);
        float bead = 0.012f + 0.008f * cycle;
        float neck = 0.30f + 0.50f * cycle;
        drops.add(new float[]{p.x, p.y - bead * (1 + neck), p.z, bead, 1,
                1 + neck, r, g, b, 0.95f});

        // Droplets from every beat within the time the fall takes.
        float start = 0.6f, height = p.y - p.floor;
        // This solves height = start * t + g * t² / 2 for t. Example: height 2 gives (sqrt(0.36 +
        // 39.2) - 0.6) / 9.8 = 0.58 s.
        float flight = (-start + (float) Math.sqrt(start * start + 2 * gravity * height))
                / gravity;
        long lastBeat = (long) Math.floor(time / every);
        // This starts before the oldest beat that can still be in flight, because jitter delays
        // release by up to 0.7 beat. The age test drops beats not yet released or already landed.
        for (long i = (long) Math.floor((time - flight) / every) - 1; i <= lastBeat; i++) {
            float jitter = (float) Rng.unit(i * 7919L + salt);
            float age = (float) (time - (i + jitter * 0.7) * every);
            if (age < 0 || age > flight) continue;
            float speed = start + gravity * age;
            float radius = 0.013f + 0.015f * jitter * jitter;
            // The droplet leaves with a downward speed of start, 0.6 blocks per second.
            float centre = p.y - radius - start * age - 0.5f * gravity * age * age;
            // The sideways drift grows with age, up to ±0.06 blocks per second.
            float driftX = ((float) Rng.unit(i * 31 + salt + 5) - 0.5f) * 0.12f * age;
            float driftZ = ((float) Rng.unit(i * 37 + salt + 9) - 0.5f) * 0.12f * age;
            float blur = Math.min(0.30f, speed * 0.015f);
            drops.add(new float[]{p.x + driftX, centre, p.z + driftZ, radius, 0,
                    1 + blur / radius, r, g, b, 0.9f});
        }

        if (!splash) return;
        // Where the stream meets the ground: a ring on water or in a puddle,
        // a larger splash elsewhere.
        float age = (float) ((time + p.phase) % 0.18);
        long drop = (long) Math.floor((time + p.phase) / 0.18);
        if (p.water || Drips.intoPuddle(p)) {
            ripples.add(new float[]{p.x, p.water ? p.floor : p.floor + 0.006f,
                    p.z, age / 0.65f, p.light, 0.3f});
        } else {
            float pick = (float) Rng.unit(drop * 7919L + (long) (p.x * 131f));
            splashes.add(new float[]{p.x, p.floor + 0.004f, p.z, age / 0.35f,
                    p.light, pick, p.hard ? 1 : 0, 1.3f});
        }
    }

    /// Adds a streak for every footstep droplet still in flight: its current
    /// and slightly earlier position, width, colour and alpha.
    private static void addSteps(double time, List<float[]> out) {
        float g = Footsteps.GRAVITY;
        for (Footsteps.Step s : Footsteps.steps()) {
            float age = (float) (time - s.time);
            float r = s.light * 0.82f, gr = s.light * 0.87f, b = s.light * 0.93f;
            for (float[] d : s.drops) {
                float flight = Footsteps.Step.flight(d);
                if (age >= flight) continue;
                // The tail is 25 ms earlier, clamped to the launch.
                float t0 = Math.max(0, age - 0.025f);
                // d holds start position d[0..2], velocity d[3..5] and width d[6].
                float[] head = {d[0] + d[3] * age, d[1] + d[4] * age - 0.5f * g * age * age,
                        d[2] + d[5] * age};
                float[] tail = {d[0] + d[3] * t0, d[1] + d[4] * t0 - 0.5f * g * t0 * t0,
                        d[2] + d[5] * t0};
                out.add(new float[]{head[0], head[1], head[2], tail[0], tail[1], tail[2],
                        d[6], r, gr, b, 0.8f});
            }
        }
    }

    private static void drawSplashes(Object pass, Matrix4f modelView, float[] eye, List<float[]> splashes,
                                     String name) {
        Vector4f white = new Vector4f(1, 1, 1, 1);
        drawMesh(pass, Layer.SPLASHES, SPLASH, modelView, white, name, splashes.size(), w -> {
            for (float[] d : splashes) {
                float[] base = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                // Face the screen horizontally: the quad's width spans the ground.
                float[] flat = Vec.of(base[0], 0, base[2]);
                float len = (float) Math.sqrt(Vec.dot(flat, flat));
                float[] side = len < 1.0e-4f ? Vec.of(1, 0, 0) : Vec.of(-flat[2] / len, 0, flat[0] / len);
                // An optional eighth value scales the splash (used for pours).
                float scale = d.length > 7 ? d[7] : 1;
                float[] s = Vec.scale(side, 0.25f * scale);
                float[] up = Vec.of(0, 0.40f * scale, 0);
                quadUv(w, Vec.sub(base, s), Vec.add(base, s), Vec.add(Vec.add(base, s), up),
                        Vec.add(Vec.sub(base, s), up), d[4], d[5], d[6], d[3]);
            }
        });
    }

    private static void drawRipples(Object pass, Matrix4f modelView, float[] eye, List<float[]> ripples,
                                    String name) {
        Vector4f white = new Vector4f(1, 1, 1, 1);
        drawMesh(pass, Layer.RIPPLES, RIPPLE, modelView, white, name, ripples.size(), w -> {
            for (float[] d : ripples) {
                float[] c = Vec.of(d[0] - eye[0], d[1] - eye[1], d[2] - eye[2]);
                // An optional sixth value sets the ring's half size.
                float h = d.length > 5 ? d[5] : 0.24f;
                float v = d[4];
                // The ring is a flat square 2h wide in XZ with corners at uv ±1.
                float[] a = Vec.of(c[0] - h, c[1], c[2] - h);
                float[] b = Vec.of(c[0] + h, c[1], c[2] - h);
                float[] e = Vec.of(c[0] + h, c[1], c[2] + h);
                float[] f = Vec.of(c[0] - h, c[1], c[2] + h);
                // The colour is tinted slightly blue, and the last slot carries the ring's age.
                w.vertex(a[0], a[1], a[2], -1, -1, v * 0.85f, v * 0.9f, v, d[3]);
                w.vertex(b[0], b[1], b[2], 1, -1, v * 0.85f, v * 0.9f, v, d[3]);
                w.vertex(e[0], e[1], e[2], 1, 1, v * 0.85f, v * 0.9f, v, d[3]);
                w.vertex(f[0], f[1], f[2], -1, 1, v * 0.85f, v * 0.9f, v, d[3]);
            }
        });
    }

    private static void quad(MeshWriter w, float[] a, float[] b, float[] c, float[] d,
                             float r, float g, float bl, float alpha) {
        w.vertex(a[0], a[1], a[2], -1, 0, r, g, bl, alpha);
        w.vertex(b[0], b[1], b[2], 1, 0, r, g, bl, alpha);
        w.vertex(c[0], c[1], c[2], 1, 1, r, g, bl, alpha);
        w.vertex(d[0], d[1], d[2], -1, 1, r, g, bl, alpha);
    }

    private static void quadUv(MeshWriter w, float[] a, float[] b, float[] c, float[] d,
                               float r, float g, float bl, float age) {
        // The last slot carries the splash's age, where quad passes alpha.
        w.vertex(a[0], a[1], a[2], -1, 0, r, g, bl, age);
        w.vertex(b[0], b[1], b[2], 1, 0, r, g, bl, age);
        w.vertex(c[0], c[1], c[2], 1, 1, r, g, bl, age);
        w.vertex(d[0], d[1], d[2], -1, 1, r, g, bl, age);
    }

    /// Fills a CPU-side mesh and draws it; any failure turns the layer off
    /// for the session.
    private static void drawMesh(Object pass, Layer layer, GpuPipeline pipeline, Matrix4f modelView,
                                 Vector4f color, String name, int quads, Consumer<MeshWriter> fill) {
        // Empty layers, latched layers and a null pass draw nothing.
        if (quads <= 0 || BROKEN.contains(layer) || pass == null) return;
        try {
            // The failed flag stays set, so a pipeline that failed is never retried. fail reports
            // each layer only once.
            if (pipeline.failed || !Gpu.ready(pipeline)) {
                pipeline.failed = true;
                fail(layer, "its shader did not compile", null);
                return;
            }
            // Four vertices per quad and six indices, two triangles, per quad.
            var mesh = Gpu.mesh(name, true, quads * 4, fill);
            // The mesh is retired as soon as it exists, so it is still held, and later closed, if
            // the draw below throws.
            retireLater(mesh);
            Gpu.draw(pass, pipeline, mesh, quads * 6, 0, modelView, color, new Vector3f(), new Matrix4f());
            DRAWS[layer.ordinal()]++;
        } catch (RuntimeException e) {
            fail(layer, "drawing failed", e);
        }
    }

    /// Whether a block is soft ground, where drops splash less often.
    private static boolean soft(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.SAND) || state.is(BlockTags.WOOL)
                || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.SNOW_BLOCK);
    }

    /// Holds a mesh until it is safe to close.
    public static void retireLater(GpuMesh mesh) {
        RETIRED.add(mesh);
        RETIRED_AT.add(SkyPainter.frames());
    }

    private static void retire() {
        // This closes, oldest first, the meshes retired KEEP_FRAMES or more frames ago, however many
        // each frame retires.
        while (!RETIRED.isEmpty() && SkyPainter.frames() - RETIRED_AT.peek() >= KEEP_FRAMES) {
            RETIRED_AT.poll();
            Meshes.close(RETIRED.poll());
        }
    }

    private static void fail(Layer layer, String why, Throwable error) {
        // add is true only the first time a layer breaks, so each layer logs one error per
        // session.
        if (BROKEN.add(layer)) {
            LOGGER.error("Squall turned off the {} layer: {}", layer, why, error);
        }
    }
}
