package dev.squall.client.render;

import dev.squall.client.Compat;
import dev.squall.client.Frames;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.config.SquallConfig;
import dev.squall.core.Storm;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paints the storm over the sky in one big dome drawn in a single step, and adds
 * lightning flashes on top. Each thing we draw has its own pipeline and shader
 * (see GpuPipeline).
 */
public final class SkyPainter {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** The things we can draw: the storm dome and the "flash" inside the storm. */
    public enum Layer { STORM_SKY, FLASHES }

    // each effect carries its own shader
    private static final GpuPipeline STORM_SHADE = new GpuPipeline(
        "storm_shade", "dome", "storm_shade", false, GpuPipeline.Blend.MULTIPLY
    );
    private static final GpuPipeline STORM_FLASH = new GpuPipeline(
        "storm_flash", "dome", "storm_flash", false, GpuPipeline.Blend.ADDITIVE
    );
    private static final List<GpuPipeline> PIPELINES = List.of(STORM_SHADE, STORM_FLASH);

    // draws completed per layer, and layers we turned off
    private static final int[] DRAWS = new int[Layer.values().length];
    /**
     * A layer added here is never removed in this class, so it stays off for the rest of the run.
     */
    private static final Set<Layer> BROKEN = EnumSet.noneOf(Layer.class);
    private static final Matrix4f BASE = new Matrix4f();

    private static GpuMesh dome;
    private static int frames;
    /** When set, this flash is shown instead of the storm's own. */
    private static Storm.Flash forcedFlash;
    private static float flashBrightness;

    private SkyPainter() {}

    public static List<GpuPipeline> pipelines() {
        return PIPELINES;
    }

    /** Set the base model-view matrix the dome is drawn with. */
    public static void setBase(Matrix4f base) {
        BASE.set(base);
    }

    public static int draws(Layer layer) { return DRAWS[layer.ordinal()]; }

    public static int frames() { return frames; }

    public static boolean broken(Layer layer) { return BROKEN.contains(layer); }

    /** Should we run at all right now? */
    public static boolean active() {
        return SquallClient.config().enabled() && !Compat.shaderPackInUse();
    }

    public static float flashBrightness() { return flashBrightness; }

    public static void forceFlash(Storm.Flash flash) { forcedFlash = flash; }

    // Stage 1 (before the celestials are drawn): update time and sun direction,
    //   then shade the sky with the storm dome.
    public static void beforeCelestials(Object pass, float sunAngle, float moonAngle,
                                        float starAngle, int moonPhase,
                                        float rainBrightness, float starBrightness,
                                        float partial) {
        // Counted before the active check, so frames go up even while painting is off.
        frames++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Game time is in ticks at 20 per second, so this is seconds: 72000 ticks plus 0.5
            // gives 3600.025.
            StormState.time = (mc.level.getGameTime() + Frames.partialTick(mc)) / 20.0;
        }

        // Published before the active check, so StormState stays current even when nothing is
        // drawn.
        float[] sun = toWorld(new float[]{ 0f, 1f, 0f }, sunAngle);
        StormState.sun = sun;
        StormState.sunHeight = sun[1];

        if (!active()) {
            return;
        }

        SquallConfig cfg = SquallClient.config();
        float strength = cfg.strength() / 100f;
        // wrap the time every hour so the float stays small
        float time = (float) (StormState.time % 3600.0);
        float dim = StormState.darkness * strength;

        if (cfg.stormSky() && dim > 0.005f) {
            ensureShapes();
            // 36 indices are 6 faces of 2 triangles of 3 corners. Alpha is dim capped at 1, and
            // m00 of params is 1 while snowing.
            draw(pass, Layer.STORM_SKY, STORM_SHADE, dome, 36, 0, new Matrix4f(BASE),
                new Vector4f(sun[0], sun[1], sun[2], Math.min(1f, dim)), new Vector3f(),
                params(time).m00(StormState.snowing ? 1f : 0f));
        }
    }

    // Stage 2 (after the celestials are drawn): add flashes.
    public static void afterCelestials(Object pass, float rainBrightness, float starBrightness) {
        if (!active()) {
            flashBrightness = 0f;
            return;
        }
        SquallConfig cfg = SquallClient.config();
        // A forced flash wins. Otherwise the storm's flash is used only when cloud flashes are on.
        Storm.Flash flash = forcedFlash != null ? forcedFlash
            : cfg.cloudFlashes()
            ? Storm.flash(StormState.time, StormState.thunder, cfg.flashFrequency())
            : null;

        if (flash == null) {
            // Reset so StormClouds stops brightening the clouds once no flash is shown.
            flashBrightness = 0f;
            return;
        }

        ensureShapes();
        float[] d = flash.direction();
        // Not capped: brightness 0.8 at strength 150 gives 1.2. StormClouds caps its own use at 1.
        float glow = flash.brightness() * cfg.strength() / 100f;
        // a forced flash is not scaled by how much of the strike is seen
        flashBrightness = forcedFlash != null ? glow : glow * Strikes.seen();
        draw(pass, Layer.FLASHES, STORM_FLASH, dome, 36, 0, new Matrix4f(BASE),
            new Vector4f(d[0], d[1], d[2], glow), new Vector3f(),
            params((float) (StormState.time % 3600.0)));
    }

    /** Turn a direction in the celestial frame into a world direction: -90 degrees of
     *  yaw, then the given angle about X. */
    public static float[] toWorld(float[] direction, float angle) {
        // JOML multiplies on the right, so the vector is turned by angle (radians) about X first,
        // then by -90 degrees about Y.
        Matrix3f rotation = new Matrix3f()
            .rotateY((float) Math.toRadians(-90.0))
            .rotateX(angle);
        Vector3f v = rotation.transform(new Vector3f(direction[0], direction[1], direction[2]));
        return new float[]{ v.x, v.y, v.z };
    }

    /**
     * JOML reads these sixteen values column by column, so time lands in m03 and 1 in m33. m00
     * stays free for a flag.
     */
    private static Matrix4f params(float time) {
        return new Matrix4f(
            0f, 0f, 0f, time,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 0f,
            0f, 0f, 0f, 1f
        );
    }

    /** Draw one layer. It gets its own try/catch, so a layer that breaks switches
     *  itself off instead of stopping every other layer. */
    private static void draw(Object pass, Layer layer, GpuPipeline pipeline, GpuMesh mesh,
                             int indices, int base, Matrix4f m, Vector4f color, Vector3f off,
                             Matrix4f params) {
        if (BROKEN.contains(layer) || mesh == null || mesh.handle == null || indices <= 0) {
            return;
        }
        try {
            // A pipeline that is not ready counts as a compile failure and is flagged, so it is
            // not checked again.
            if (pipeline.failed || !Gpu.ready(pipeline)) {
                pipeline.failed = true;
                fail(layer, "its shader did not compile", null);
                return;
            }
            Gpu.draw(pass, pipeline, mesh, indices, base, m, color, off, params);
            DRAWS[layer.ordinal()]++;
        } catch (RuntimeException e) {
            fail(layer, "drawing failed", e);
        }
    }

    private static void fail(Layer layer, String why, Throwable error) {
        // add returns false when the layer is already present, so each layer is logged once.
        if (BROKEN.add(layer)) {
            LOGGER.error("Squall turned off the {} layer: {}", layer, why, error);
        }
    }

    private static void ensureShapes() {
        if (dome != null) {
            return;
        }
        // 24 vertices are 6 faces of 4 corners, matching the 36 indices drawn. The box is 100
        // units a side.
        dome = Gpu.mesh("Squall dome", false, 24, w -> {
            float s = 50f;   // half the side of the box around the camera
            float[][] faces = {
                { -s, -s, -s,  s, -s, -s,  s, -s,  s, -s, -s,  s },
                { -s,  s, -s, -s,  s,  s,  s,  s,  s,  s,  s, -s },
                { -s, -s, -s, -s,  s, -s,  s,  s, -s,  s, -s, -s },
                { -s, -s,  s,  s, -s,  s,  s,  s,  s, -s,  s,  s },
                { -s, -s, -s, -s, -s,  s, -s,  s,  s, -s,  s, -s },
                {  s, -s, -s,  s,  s, -s,  s,  s,  s,  s, -s,  s },
            };
            for (float[] f : faces) {
                for (int i = 0; i < 12; i += 3) {
                    w.vertex(f[i], f[i + 1], f[i + 2]);
                }
            }
        });
    }
}
