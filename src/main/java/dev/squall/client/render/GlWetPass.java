package dev.squall.client.render;

import dev.squall.client.Drips;
import dev.squall.client.Footsteps;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.core.Quality;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws puddles, haze, window panes, footstep waves, rain and the light of close
 * strikes over the finished world frame.
 *
 * <p>The frame is copied into one colour/depth texture pair and the effects
 * sample that copy while the original is written.
 */
public final class GlWetPass {

    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** The glow chain is a quarter of the frame in each axis. */
    private static final int GLOW_SCALE = 4;

    /** The scene copy, the glow chain and the wave buffer, sized to the frame. */
    private static final RawGl.Target COPY = new RawGl.Target();
    private static final RawGl.Target GLOW = new RawGl.Target();
    private static final RawGl.Target WAVES = new RawGl.Target();
    private static final RawGl.Attached MAIN = new RawGl.Attached();
    private static GpuMesh screen;

    /** The wave buffer is cleared and redrawn only while it might hold rings. */
    private static boolean wavesClear;

    /** True once the waves shader or drawing failed, so it stops retrying. */
    private static boolean wavesBroken;

    /** True once the window shader or drawing failed, so windows stop trying. */
    private static boolean windowBroken;

    /** True once the close-strike shader or drawing failed, so it stops trying. */
    private static boolean strikeBroken;

    /** True once the wet ground's shader or drawing failed, so it stops trying. */
    private static boolean wetBroken;

    /** True once the effect has faulted, so it is left off for the rest of the session. */
    private static boolean broken;

    /** The blocks around the view as one texture, or 0. */
    private static int worldMap;

    /** The staging pixels for the world map, held once the texture is up. */
    private static IntBuffer worldPixels;

    /** The map generation uploaded into {@link #worldMap}, or -1. */
    private static int worldMapGeneration = -1;

    /** The generation currently being filled into staging rows, or -1. */
    private static int fillGeneration = -1;

    /** The first staging row not yet filled this generation. */
    private static int fillRow;

    /** The anchor the uploaded map was built at. */
    private static int[] worldMapAnchor;

    /** The level the uploaded map belongs to. */
    private static Object worldMapLevel;

    /** The model set the sprite units came from; a change restarts the fill. */
    private static Object worldMapModels;

    /** True once building the reflections of blocks off screen failed and was switched off. */
    private static boolean mapBroken;

    /** Each state's face sprite units in the atlas (see {@link BlockFaces}), for the current fill. */
    private static final Map<BlockState, int[]> SPRITES = new HashMap<>();

    /** Each state's box list, for the current fill. */
    private static final Map<BlockState, int[]> BOX_LISTS = new HashMap<>();

    /** True once {@link #releaseWorldMap} is registered with the map release hook. */
    private static boolean releaseHooked;

    private GlWetPass() {}

    /**
     * Runs the hazed, wet world pass. Opens and closes its own GL frame.
     *
     * @param view the camera's view matrix
     */
    public static void run(double camX, double camY, double camZ,
                           Matrix4f view, Matrix4f projection) {
        // Once the pass has faulted it stays off for the session; only the separate per-effect
        // flags are reset by nothing here either.
        if (broken || !RawGl.usable()) return;
        try (RawGl.Frame frame = new RawGl.Frame()) {
            RawGl.projection(projection);
            draw(camX, camY, camZ, view);
        } catch (RuntimeException e) {
            broken = true;
            LOGGER.error("Squall turned off puddles, haze and rain: drawing failed", e);
        }
    }

    private static void draw(double camX, double camY, double camZ, Matrix4f view) {
        boolean wet = !wetBroken && WetGround.prepare();
        boolean hazy = Haze.active();
        boolean windows = !windowBroken && Windows.prepare();
        // A null strike means there is no close-strike light this frame.
        double[] strike = !strikeBroken && Strikes.active()
                ? Strikes.flash(StormState.time) : null;
        boolean rain = RainPainter.queued() || Drips.active();
        // With nothing to draw, the frame is not copied at all, so an idle pass costs no copy.
        if (!wet && !hazy && !windows && strike == null && !rain) return;

        // Snapshot the finished frame into our own textures, then write the
        // result back into the original - reader and writer never alias.
        int color = GlTextures.mainColor();
        int depth = GlTextures.mainDepth();
        int[] size = RawGl.sizeOf(color);
        int width = size[0], height = size[1];
        // The main target is bound here as the copy source; glow and waves retarget GL before it
        // is bound again for writing.
        int main = MAIN.bind(color, depth);

        if (wet || hazy || windows || strike != null) {
            // If the copy cannot be made, every effect that reads it is turned off.
            try {
                COPY.ensure(width, height, GL11.GL_RGBA8, RawGl.formatOf(depth));
                // Clamped to 1 so a tiny frame still gets a valid texture: 1920x1080 gives
                // 480x270, a 3-pixel width gives 1.
                GLOW.ensure(Math.max(1, width / GLOW_SCALE),
                        Math.max(1, height / GLOW_SCALE), GL11.GL_RGBA8, 0);
                // A resized wave buffer must be cleared before skipping can be trusted.
                if (WAVES.width != width || WAVES.height != height) wavesClear = false;
                WAVES.ensure(width, height, GL30.GL_RGBA16F, 0);
                RawGl.copy(main, COPY.fbo, width, height);
            } catch (RuntimeException e) {
                // Only the wet ground is latched off; windows and the strike are dropped for this
                // frame alone, and haze reports through its own fail path.
                wetBroken = true;
                WetGround.fail("copying the scene failed", e);
                Haze.fail("copying the scene failed", e);
                wet = hazy = windows = false;
                strike = null;
            }
        }

        // Both the haze and the wet ground sample the glow, so it is built before either draws.
        if (hazy || wet) drawGlow();
        if (wet) {
            drawWaves(view, camX, camY, camZ, width, height);
            // Up to 2 ms for building and uploading the map of blocks off screen.
            if (!mapBroken) {
                try {
                    // 2_000_000 ns is the 2 ms budget, shared by the map build and the upload.
                    long until = System.nanoTime() + 2_000_000L;
                    if (WetGround.updateMap(until)) uploadWorldMap(until);
                } catch (RuntimeException e) {
                    mapBroken = true;
                    WetGround.forgetMap();
                    releaseWorldMap();
                    LOGGER.error("Squall turned off reflections of blocks off screen: building them failed", e);
                }
            }
        }
        // Rebound because drawGlow and drawWaves left their own buffers as the target.
        RawGl.target(MAIN.bind(color, depth), width, height);
        if (wet) drawWet(view, camX, camY, camZ);
        if (windows) drawWindows(view, camX, camY, camZ);
        if (hazy) drawHaze(view);
        // Rain and drips draw even when the copy failed, after the haze so they sit over it; the
        // strike comes last.
        RainPainter.drawQueued(null, view, camX, camY, camZ);
        RainPainter.drawDrips(null, view, camX, camY, camZ);
        if (strike != null) drawStrike(view, camX, camY, camZ, strike);
    }

    /**
     * The wet ground: reflections traced through the scene copy, the glow, the
     * wave buffer and the map of blocks off screen.
     */
    private static void drawWet(Matrix4f view, double camX, double camY, double camZ) {
        try {
            RawGl.Program program = RawGl.program("wet", "wet_ssr");
            if (program == null) {
                wetBroken = true;
                WetGround.fail("its shader did not compile", null);
                return;
            }
            Matrix4f sky = WetGround.sky(COPY.width, COPY.height);
            // The shift of the block map since it was uploaded, or 0 without a usable map.
            sky.m23(!mapBroken && worldMap != 0 && worldMapAnchor != null
                    && WetGround.map() != null && worldMapLevel == WetGround.mapLevel()
                    ? WetGround.mapShift(worldMapAnchor[0], worldMapAnchor[1], worldMapAnchor[2]) : 0f);
            RawGl.draw(program, WetGround.mesh(), WetGround.quads(), 0, RawGl.Blend.NONE, true,
                    WetGround.modelView(view, camX, camY, camZ), WetGround.params(),
                    WetGround.shape(), sky,
                    new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR),
                    new RawGl.Sampler("SceneDepth", COPY.depth, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Glow", GLOW.color, RawGl.Filter.LINEAR),
                    new RawGl.Sampler("Waves", WAVES.color, RawGl.Filter.LINEAR),
                    new RawGl.Sampler("World", worldMap != 0 ? worldMap : GLOW.color, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Atlas", GlTextures.blockAtlas(), RawGl.Filter.ATLAS),
                    new RawGl.Sampler("Lightmap", GlTextures.lightmap(), RawGl.Filter.LINEAR));
            WetGround.drawn();
        } catch (RuntimeException e) {
            wetBroken = true;
            WetGround.fail("drawing failed", e);
        }
    }

    /** The window panes, blended over the scene copy with their frost. */
    private static void drawWindows(Matrix4f view, double camX, double camY, double camZ) {
        try {
            RawGl.Program program = RawGl.program("wet", "window");
            if (program == null) {
                windowBroken = true;
                Windows.fail("its shader did not compile", null);
                return;
            }
            // The copy's size travels in m20/m21 and the frost amount in m00.
            Matrix4f extra = new Matrix4f().m20(COPY.width).m21(COPY.height)
                    .m00(Windows.frost());
            RawGl.draw(program, Windows.mesh(), Windows.quads(), 0, RawGl.Blend.TRANSLUCENT, true,
                    Windows.modelView(view, camX, camY, camZ), Windows.params(),
                    new Vector3f(), extra,
                    new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR));
            Windows.drawn();
        } catch (RuntimeException e) {
            windowBroken = true;
            Windows.fail("drawing failed", e);
        }
    }

    /** The haze: one full-screen quad using the scene depth and the glow chain. */
    private static void drawHaze(Matrix4f view) {
        try {
            RawGl.Program program = RawGl.program("screen", "haze");
            if (program == null) { Haze.fail("its shader did not compile", null); return; }
            ensureScreen();
            float[] tint = Haze.tint();
            Vector4f color = new Vector4f(tint[0], tint[1], tint[2], Haze.density());
            Vector3f amounts = new Vector3f(Haze.most(), Haze.sky(), Haze.glow());
            Matrix4f extra = new Matrix4f().m00(Haze.flash()).m01(Haze.vignette())
                    .m10(1f / GLOW.width).m11(1f / GLOW.height);
            RawGl.draw(program, screen, 1, 0,
                    RawGl.Blend.PREMULTIPLIED, false, view, color, amounts, extra,
                    new RawGl.Sampler("SceneDepth", COPY.depth, RawGl.Filter.NEAREST),
                    new RawGl.Sampler("Glow", GLOW.color, RawGl.Filter.LINEAR));
            Haze.drawn();
        } catch (RuntimeException e) {
            Haze.fail("drawing failed", e);
        }
    }

    /** The close strike: lights the scene around where the bolt hit. */
    private static void drawStrike(Matrix4f view, double camX, double camY, double camZ,
                                   double[] strike) {
        try {
            RawGl.Program program = RawGl.program("screen", "strike");
            if (program == null) {
                strikeBroken = true;
                LOGGER.error("Squall turned off the light of close strikes: the shader did not compile");
                return;
            }
            ensureScreen();
            // Camera-relative first, so the float cast keeps precision far from the origin; w of 1
            // lets the view translation apply.
            Vector4f at = view.transform(new Vector4f(
                    (float) (strike[0] - camX), (float) (strike[1] - camY),
                    (float) (strike[2] - camZ), 1f));
            RawGl.draw(program, screen, 1, 0, RawGl.Blend.LIGHTEN, false,
                    view, new Vector4f(0.82f, 0.88f, 1f, (float) strike[3]),
                    new Vector3f(at.x, at.y, at.z), new Matrix4f(),
                    new RawGl.Sampler("SceneDepth", COPY.depth, RawGl.Filter.NEAREST));
            Strikes.lit();
        } catch (RuntimeException e) {
            strikeBroken = true;
            LOGGER.error("Squall turned off the light of close strikes: drawing failed", e);
        }
    }

    /**
     * Blurs the scene copy into the quarter-size glow chain. Only clears it
     * when there is no glow this frame.
     */
    private static void drawGlow() {
        try {
            RawGl.Program program = RawGl.program("screen", "glow");
            if (program == null) { Haze.fail("the glow shader did not compile", null); return; }
            ensureScreen();
            Quality quality = WetGround.quality();
            // A glow below 0.001 counts as off.
            boolean on = Haze.glow() > 0.001f;
            RawGl.target(GLOW.fbo, GLOW.width, GLOW.height);
            // Cleared every time, so an off glow reads black instead of an old frame.
            RawGl.clear(0f, 0f, 0f, 1f);
            if (on) {
                Vector4f taps = new Vector4f(quality.glowTight, quality.glowWide, 0f, 0f);
                RawGl.draw(program, screen, 1, 0, RawGl.Blend.NONE, false,
                        new Matrix4f(), taps, new Vector3f(), new Matrix4f(),
                        new RawGl.Sampler("SceneColor", COPY.color, RawGl.Filter.LINEAR));
            }
        } catch (RuntimeException e) {
            Haze.fail("drawing the glow failed", e);
        }
    }

    /** Stamps the live footsteps, and the rings of their landed drops, into the wave buffer. */
    private static void drawWaves(Matrix4f view, double camX, double camY,
                                  double camZ, int width, int height) {
        List<Footsteps.Step> steps = Footsteps.steps();
        // Nothing alive and nothing left to clear.
        if ((steps.isEmpty() && wavesClear) || wavesBroken) return;
        try {
            RawGl.Program program = RawGl.program("wet", "waves");
            if (program == null) {
                wavesBroken = true;
                LOGGER.error("Squall turned off waves from footsteps: the shader did not compile");
                return;
            }
            double time = StormState.time;
            List<float[]> rings = new ArrayList<>();
            for (Footsteps.Step s : steps) {
                // Clamped so a step stamped ahead of the clock starts at age 0.
                float age = (float) Math.max(0.0, time - s.time);
                rings.add(new float[]{ s.x, s.y, s.z, age, s.force, s.seed, s.size });
                // Each displaced drop makes its own ring for a second after it lands.
                for (float[] drop : s.drops) {
                    // since is the time since the drop landed; only the first second gets a ring.
                    float since = age - Footsteps.Step.flight(drop);
                    if (since > 0f && since < 1f) {
                        // flight equals Footsteps.Step.flight(drop), the moment of landing, used
                        // to move the drop's x and z along drop[3] and drop[5].
                        float flight = age - since;
                        rings.add(new float[]{
                                drop[0] + drop[3] * flight, s.y, drop[2] + drop[5] * flight,
                                since, 0f, drop[0] * 7.3f % 1f, (0.2f + drop[6] * 12f)});
                    }
                }
            }
            RawGl.target(WAVES.fbo, width, height);
            // Cleared even when no ring is left, which is how the last rings fade out and
            // wavesClear becomes true.
            RawGl.clear(0f, 0f, 0f, 0f);
            GpuMesh mesh = null;
            if (!rings.isEmpty()) {
                mesh = RawGl.mesh("Squall waves", true, rings.size() * 4,
                        w -> {
                    for (float[] ring : rings) {
                        // A size of 0.8 gives a half of 0.96, so a quad 1.92 wide around the ring.
                        float half = 1.2f * ring[6];
                        float age = ring[3] / 2f;
                        // Lifted 0.012 above the step's y so the quad sits just over the surface.
                        float x = (float) (ring[0] - camX), y = (float) (ring[1] + 0.012 - camY),
                                z = (float) (ring[2] - camZ);
                        w.vertex(x - half, y, z - half, -half, -half, age, ring[4], ring[5], ring[6]);
                        w.vertex(x + half, y, z - half, half, -half, age, ring[4], ring[5], ring[6]);
                        w.vertex(x + half, y, z + half, half, half, age, ring[4], ring[5], ring[6]);
                        w.vertex(x - half, y, z + half, -half, half, age, ring[4], ring[5], ring[6]);
                    }
                });
                RawGl.draw(program, mesh, rings.size(), 0,
                        RawGl.Blend.ADDITIVE, false, view,
                        new Vector4f(1f), new Vector3f(), new Matrix4f(),
                        new RawGl.Sampler("SceneDepth", COPY.depth, RawGl.Filter.NEAREST));
                // Freed later rather than closed now.
                RainPainter.retireLater(mesh);
            }
            // True only when the buffer was cleared and nothing was drawn into it.
            wavesClear = mesh == null;
        } catch (RuntimeException e) {
            wavesBroken = true;
            LOGGER.error("Squall turned off waves from footsteps: drawing failed", e);
        }
    }

    private static void ensureScreen() {
        // Built once and kept; its four corners span clip space from -1 to 1.
        if (screen == null) screen = RawGl.mesh("Squall screen", false,
                4, w -> {
            w.vertex(-1f, -1f, 0f);
            w.vertex(1f, -1f, 0f);
            w.vertex(1f, 1f, 0f);
            w.vertex(-1f, 1f, 0f);
        });
    }

    /**
     * Fills the staging rows of the world map within the time budget, across
     * frames if needed, and uploads the texture once every row is filled.
     */
    private static void uploadWorldMap(long budgetEnd) {
        int g = WetGround.MAP_SIZE;
        int faces = BlockFaces.FACES;
        // Per row: the cells, the face sprites, the shape tag, then 8 box or mask texels.
        int w = g * (2 + faces * 2 + BlockFaces.BOXES), h = 2048;
        // The texture and its off-heap staging are made once and kept until releaseWorldMap; the
        // staging must go through memFree.
        if (worldMap == 0) {
            worldMap = RawGl.texture(0, w, h);
            worldPixels = MemoryUtil.memAllocInt(w * h);
            if (!releaseHooked) {
                releaseHooked = true;
                // Registered once; later releases and re-creations reuse the hook.
                WetGround.onMapRelease(GlWetPass::releaseWorldMap);
            }
        }
        Minecraft mc = Minecraft.getInstance();
        // A model reload moves the sprites, so the fill starts over.
        Object models = BlockQuads.models();
        // A null worldMapModels means nothing has been uploaded yet, so there is nothing to
        // restart.
        if (worldMapModels != null && worldMapModels != models) {
            worldMapGeneration = -1;
            fillGeneration = -1;
            worldMapAnchor = null;
        }
        int generation = WetGround.mapGeneration();
        if (generation == worldMapGeneration) return;
        long start = System.nanoTime();
        // A new generation restarts from row 0 and drops the caches, since the states behind them
        // may differ.
        if (fillGeneration != generation) {
            fillGeneration = generation;
            fillRow = 0;
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        // Without an uploaded map for this level, fill the whole map at once.
        long until = worldMapAnchor == null || worldMapLevel != WetGround.mapLevel() ? Long.MAX_VALUE : budgetEnd;
        int[] cells = WetGround.map();
        BlockState[] states = WetGround.mapStates();
        int[] shapes = WetGround.mapShapes();
        long[] masks = WetGround.mapMasks();
        int[] atlasSize = RawGl.sizeOf(GlTextures.blockAtlas());
        int atlasW = atlasSize[0], atlasH = atlasSize[1];
        while (fillRow < h) {
            int y = fillRow++;
            int row = y * w;
            for (int x = 0; x < g; x++) {
                int i = x + y * g;
                int cell = cells[i];
                int[] faceSprites = BlockFaces.NO_FACES;
                BlockState state = states[i];
                if (state != null) {
                    faceSprites = SPRITES.computeIfAbsent(state, st -> {
                        try {
                            return BlockFaces.facesOf(BlockQuads.of(st), BlockQuads.particle(st),
                                    atlasW, atlasH);
                        } catch (RuntimeException e) {
                            return BlockFaces.NO_FACES;
                        }
                    });
                    // Textured blocks carry their tint in the cell's low three
                    // bytes, each channel at least 1.
                    if (faceSprites[0] != 0) {
                        int tint = 0xFFFFFF;
                        try {
                            // Row y maps to the second coordinate y / 64 and the third y % 64, so
                            // 2048 rows cover 32 x 64 positions per x.
                            int found = BlockQuads.tint(state, WetGround.mapPos(x, y / g, y % g));
                            if (found != -1) tint = found;
                        } catch (RuntimeException ignored) {
                        }
                        // A failed or missing tint stays white. A tint of 0x00FF00 stores r 1, g
                        // 255, b 1, with red moved into the lowest byte; the cell's top byte is
                        // kept.
                        int r = Math.max(1, (tint >> 16) & 0xFF), gc = Math.max(1, (tint >> 8) & 0xFF),
                                b = Math.max(1, tint & 0xFF);
                        cell = (cell & 0xFF000000) | (b << 16) | (gc << 8) | r;
                    }
                }
                worldPixels.put(row + x, cell);
                for (int f = 0; f < faces * 2; f++)
                    worldPixels.put(row + x + g * (1 + f), faceSprites[f]);
                int[] boxes = BlockFaces.NO_BOXES;
                // Box lists are looked up only for cells with a non-zero shape.
                if (state != null && shapes[i] != 0) {
                    boxes = BOX_LISTS.computeIfAbsent(state, st -> {
                        try {
                            return BlockFaces.boxesOf(BlockQuads.of(st));
                        } catch (RuntimeException e) {
                            return BlockFaces.NO_BOXES;
                        }
                    });
                }
                // Either a box tag with the count and up to 8 boxes, or the
                // shape with its 64-bit mask.
                if (boxes.length > 0) {
                    worldPixels.put(row + x + g * (1 + faces * 2), 0x0300_0000 | boxes.length);
                    for (int k = 0; k < BlockFaces.BOXES; k++)
                        worldPixels.put(row + x + g * (2 + faces * 2 + k),
                                k < boxes.length ? boxes[k] : 0);
                } else {
                    worldPixels.put(row + x + g * (1 + faces * 2), shapes[i]);
                    long mask = masks[i];
                    // Low 32 bits of the mask first, then the high 32.
                    worldPixels.put(row + x + g * (2 + faces * 2), (int) mask);
                    worldPixels.put(row + x + g * (3 + faces * 2), (int) (mask >>> 32));
                    for (int k = 2; k < BlockFaces.BOXES; k++)
                        worldPixels.put(row + x + g * (2 + faces * 2 + k), 0);
                }
            }
            // The budget is checked after a whole row, so each call fills at least one row and may
            // run a little over.
            if (System.nanoTime() > until) break;
        }
        // The texture only ever holds a completed fill.
        if (fillRow >= h) {
            worldPixels.position(0);
            RawGl.upload(worldMap, 0, w, h, worldPixels);
            worldMapGeneration = generation;
            worldMapAnchor = WetGround.mapAnchor();
            worldMapLevel = WetGround.mapLevel();
            worldMapModels = models;
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        // Recorded on every call, partial fills included.
        WetGround.timeUpload(System.nanoTime() - start);
        // With no level loaded, everything just built is freed again.
        if (mc.level == null) releaseWorldMap();
    }

    /** Frees the map texture and its staging pixels, and resets the fill. */
    private static void releaseWorldMap() {
        if (worldMap != 0) {
            RawGl.deleteTexture(worldMap);
            worldMap = 0;
        }
        if (worldPixels != null) {
            MemoryUtil.memFree(worldPixels);
            worldPixels = null;
        }
        // -1 makes the next generation count as new, so the fill starts over.
        worldMapGeneration = fillGeneration = -1;
        worldMapAnchor = null;
        worldMapLevel = null;
        worldMapModels = null;
        SPRITES.clear();
        BOX_LISTS.clear();
    }
}
