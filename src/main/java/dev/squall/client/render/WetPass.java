package dev.squall.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import dev.squall.client.Footsteps;
import dev.squall.client.StormState;
import dev.squall.client.Strikes;
import dev.squall.core.Quality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The screen passes: wet ground, windows, haze and its glow, footstep waves and the strike's light. */
public final class WetPass {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** What the wet pass samples. */
    private static final BindGroupLayout SCENE = BindGroupLayout.builder()
            .withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("SceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Glow", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Waves", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("World", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Atlas", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Lightmap", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The depth alone: for the strike's light and the waves. */
    private static final BindGroupLayout DEPTH = BindGroupLayout.builder()
            .withUniform("SceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The copy's colour alone: for the windows and the glow. */
    private static final BindGroupLayout COLOR = BindGroupLayout.builder()
            .withUniform("SceneColor", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The haze only needs the depth and the softened bright parts. */
    private static final BindGroupLayout HAZE = BindGroupLayout.builder()
            .withUniform("SceneDepth", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Glow", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** The glow is a quarter of the screen's size; soft light does not need a pixel per pixel. */
    private static final int GLOW_SCALE = 4;

    private static RenderPipeline ssr;
    private static RenderPipeline haze;
    private static RenderPipeline glow;
    private static RenderPipeline window;
    private static RenderPipeline waves;
    private static RenderPipeline strikePipeline;
    /**
     * Once set, nothing in this class clears these flags, and the part stays off.
     */
    private static boolean strikeBroken;
    private static double[] pendingStrike;
    private static TextureTarget waveTarget;
    /**
     * True once the wave target holds only the clear colour.
     */
    private static boolean wavesClear;
    private static boolean wavesBroken;
    private static boolean windowBroken;
    private static TextureTarget copy;
    private static TextureTarget glowTarget;
    private static GpuMesh screen;
    private static DynamicTexture worldMap;
    /**
     * -1 means no generation has been uploaded.
     */
    private static int worldMapGeneration = -1;
    /** The generation and row being unpacked. */
    private static int fillGeneration = -1;
    /**
     * The next row to unpack; it carries over between frames.
     */
    private static int fillRow;
    /** The sprites and texturing equations of each face, per state. */
    private static final Map<BlockState, int[]> SPRITES = new HashMap<>();
    /** The shell boxes per state, for the few shapes faces cannot describe. */
    private static final Map<BlockState, int[]> BOX_LISTS = new HashMap<>();
    /** The most boxes one shape may carry in its texture cell. */
    private static final int BOXES = 8;
    /**
     * Shared and empty.
     */
    private static final int[] NO_BOXES = new int[0];
    /** Where the blocks were when the texture was built. */
    private static int[] worldMapAnchor;
    private static Object worldMapLevel;
    /** The block models the texture decoded: a resource reload rebuilds them all. */
    private static Object worldMapModels;
    private static boolean mapBroken;
    private static boolean wetBroken;

    private WetPass() {
    }

    /**
     * Draws the screen shading over the finished frame: the wet-ground reflection, the windows
     * and the haze. They all read the same copy of the scene, so it is copied once.
     */
    public static void run(RenderTarget main, Vec3 camera, Matrix4f view) {
        boolean wet = !wetBroken && WetGround.prepare();
        boolean hazy = Haze.active();
        boolean windows = !windowBroken && Windows.prepare();
        double[] strike = !strikeBroken && Strikes.active()
                ? Strikes.flash(StormState.time) : null;
        try {
            // Any of them, the strike included, reads the copy.
            if (wet || hazy || windows || strike != null) {
                if (!copyScene(main)) {
                    wet = false;
                    hazy = false;
                    windows = false;
                    strike = null;
                }
            }
        } catch (RuntimeException e) {
            // A failed blit would paint the whole world from a copy that never was; shade nothing.
            wetBroken = true;
            WetGround.fail("copying the scene failed", e);
            Haze.fail("copying the scene failed", e);
            wet = false;
            hazy = false;
            windows = false;
            strike = null;
        }
        // Water and haze both read the same glow.
        if (hazy || wet) {
            // After the copy, which it reads, and before drawWet and drawHaze sample it.
            drawGlow();
        }
        // The waves and the world map are drawn and uploaded before the main pass opens.
        if (wet) {
            // drawWaves reads the copy's depth, so it, too, must follow the copy.
            drawWaves(view, camera);
            if (!mapBroken) {
                try {
                    // The map build works within a budget of two milliseconds per frame.
                    long until = System.nanoTime() + 2_000_000L;
                    if (WetGround.updateMap(until)) {
                        uploadWorldMap(until);
                    }
                } catch (RuntimeException e) {
                    mapBroken = true;
                    WetGround.forgetMap();
                    releaseWorldMap();
                    LOGGER.error("Squall turned off reflections of blocks off screen: building them failed", e);
                }
            }
        }
        // The strike is drawn later, in the rain pass.
        pendingStrike = strike;
        // pendingStrike is already set, so a strike alone still reaches the rain pass.
        if (!wet && !hazy && !windows) return;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Squall wet",
                main.getColorTextureView(), Optional.empty(),
                main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            // The ground first, then the haze over it.
            if (wet) {
                drawWet(pass, view, camera);
            }
            // The windows before the haze, so the haze covers them.
            if (windows) {
                drawWindows(pass, view, camera);
            }
            if (hazy) {
                drawHaze(pass, view);
            }
        }
    }

    /** Draws the queued rain, the drips and a pending strike's light over the frame. */
    public static void runRain(RenderTarget main, Vec3 camera, Matrix4f view) {
        double[] strike = pendingStrike;
        // Taken and cleared, so each strike is lit at most once.
        pendingStrike = null;
        // A pending strike needs the pass even with no rain to draw.
        if (strike == null && !RainPainter.queued() && !RainPainter.dripsPending()) {
            // Still called, without a pass, when there is nothing to draw.
            RainPainter.drawQueued(null, view, camera.x, camera.y, camera.z);
            RainPainter.drawDrips(null, view, camera.x, camera.y, camera.z);
            return;
        }
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Squall rain",
                main.getColorTextureView(), Optional.empty(),
                main.getDepthTextureView(), OptionalDouble.empty())) {
            RenderSystem.bindDefaultUniforms(pass);
            RainPainter.drawQueued(pass, view, camera.x, camera.y, camera.z);
            RainPainter.drawDrips(pass, view, camera.x, camera.y, camera.z);
            // The strike's light goes over the rain.
            if (strike != null) {
                drawStrike(pass, view, camera, strike);
            }
        }
    }

    /** Adds the strike's light to the frame in proportion to the colour already there. */
    private static void drawStrike(RenderPass pass, Matrix4f view, Vec3 camera, double[] strike) {
        try {
            if (strikePipeline == null) {
                strikePipeline = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(DEPTH)
                        .withLocation(id("pipeline/strike"))
                        .withVertexShader(id("core/screen"))
                        .withFragmentShader(id("core/strike"))
                        .withColorTargetState(new ColorTargetState(
                                new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ONE)))
                        .withVertexBinding(0, DefaultVertexFormat.POSITION)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(strikePipeline);
            if (compiled == null) {
                strikeBroken = true;
                LOGGER.error("Squall turned off the light of close strikes: the shader did not compile");
                return;
            }
            ensureScreen();
            // The strike's position in view space.
            Vector4f at = view.transform(new Vector4f((float) (strike[0] - camera.x),
                    (float) (strike[1] - camera.y), (float) (strike[2] - camera.z), 1.0f));
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                    .writeTransform(view, new Vector4f(0.82f, 0.88f, 1.0f, (float) strike[3]),
                            new Vector3f(at.x, at.y, at.z), new Matrix4f());
            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("SceneDepth", copy.getDepthTextureView(), sampler(FilterMode.NEAREST));
            pass.setVertexBuffer(0, ((GpuBuffer) screen.handle).slice());
            pass.setIndexBuffer(indices.getBuffer(6), indices.type());
            pass.drawIndexed(6, 1, 0, 0, 0);
            // Reported only once the draw has been issued.
            Strikes.lit();
        } catch (RuntimeException e) {
            strikeBroken = true;
            LOGGER.error("Squall turned off the light of close strikes: drawing failed", e);
        }
    }

    /** Copies colour and depth aside so the passes can read the scene while drawing over it. */
    private static boolean copyScene(RenderTarget main) {
        int width = main.width;
        int height = main.height;
        if (copy == null || copy.width != width || copy.height != height) {
            if (copy != null) {
                copy.destroyBuffers();
            }
            // The formats must match the main target for the copy.
            copy = new TextureTarget("Squall scene copy", width, height,
                    main.getColorTexture().getFormat(), main.getDepthTexture().getFormat());
        }
        // A quarter per side, never zero: 1920 × 1080 gives 480 × 270, and a window 3 pixels wide
        // still gets 1.
        int glowWidth = Math.max(1, width / GLOW_SCALE);
        int glowHeight = Math.max(1, height / GLOW_SCALE);
        if (glowTarget == null || glowTarget.width != glowWidth || glowTarget.height != glowHeight) {
            if (glowTarget != null) {
                glowTarget.destroyBuffers();
            }
            glowTarget = new TextureTarget("Squall glow", glowWidth, glowHeight,
                    main.getColorTexture().getFormat(), null);
        }
        // The waves match the screen pixel for pixel.
        if (waveTarget == null || waveTarget.width != width || waveTarget.height != height) {
            if (waveTarget != null) {
                waveTarget.destroyBuffers();
            }
            // Half floats, so wave rings add up without clamping.
            waveTarget = new TextureTarget("Squall waves", width, height,
                    GpuFormat.RGBA16_FLOAT, null);
            // A new target's content is unknown; clearing the flag makes drawWaves clear it even
            // with no steps.
            wavesClear = false;
        }
        // Copied on every call, including right after the targets are made.
        copy.copyColorFrom(main);
        copy.copyDepthFrom(main);
        return true;
    }

    /** Draws the wet ground, reflecting the copy of the scene and the world map. */
    private static void drawWet(RenderPass pass, Matrix4f view, Vec3 camera) {
        try {
            if (ssr == null) {
                ssr = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(SCENE)
                        .withLocation(id("pipeline/wet_ssr"))
                        .withVertexShader(id("core/wet"))
                        .withFragmentShader(id("core/wet_ssr"))
                        .withColorTargetState(ColorTargetState.DEFAULT)
                        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(ssr);
            if (compiled == null) {
                wetBroken = true;
                WetGround.fail("its shader did not compile", null);
                return;
            }
            GpuMesh mesh = WetGround.mesh();
            // Six indices per quad, since each quad is drawn as two triangles.
            int indexCount = WetGround.quads() * 6;

            // The shift into the world map travels in m23; zero while no map matches the level.
            Matrix4f sky = WetGround.sky(copy.width, copy.height);
            // Levels are compared by identity, so a new level object turns the shift off until its
            // own texture is built.
            sky.m23(!mapBroken && worldMap != null && worldMapAnchor != null
                    && WetGround.map() != null && worldMapLevel == WetGround.mapLevel()
                            ? WetGround.mapShift(worldMapAnchor[0], worldMapAnchor[1], worldMapAnchor[2])
                            : 0.0f);
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                    .writeTransform(WetGround.modelView(view, camera.x, camera.y, camera.z),
                            WetGround.params(), WetGround.shape(), sky);

            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("SceneColor", copy.getColorTextureView(), sampler(FilterMode.LINEAR));
            pass.setUniform("SceneDepth", copy.getDepthTextureView(), sampler(FilterMode.NEAREST));
            pass.setUniform("Glow", glowTarget.getColorTextureView(), sampler(FilterMode.LINEAR));
            pass.setUniform("Waves", waveTarget.getColorTextureView(), sampler(FilterMode.LINEAR));
            // Nearest: the texels hold packed data, not colours. Until the world map exists,
            // the glow target fills its slot.
            pass.setUniform("World", worldMap != null ? worldMap.getTextureView() : glowTarget.getColorTextureView(),
                    sampler(FilterMode.NEAREST));
            // Clamped, so a read never wraps around the atlas.
            pass.setUniform("Atlas", blockAtlas().getTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST, true));
            pass.setUniform("Lightmap", Minecraft.getInstance().gameRenderer.levelLightmap(), sampler(FilterMode.LINEAR));
            pass.setVertexBuffer(0, ((GpuBuffer) mesh.handle).slice());
            pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
            WetGround.drawn();
        } catch (RuntimeException e) {
            wetBroken = true;
            WetGround.fail("drawing failed", e);
        }
    }

    /** The block atlas. */
    private static AbstractTexture blockAtlas() {
        return Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
    }

    /**
     * Unpacks the map's cells into the world texture, as many rows as the time budget allows.
     */
    private static void uploadWorldMap(long budgetEnd) {
        // Each cell sits at (x, y) of a 64 × 2048 grid, with i = x + 64·y. Every field lies 64
        // columns right of the last, so the texture is 64 × 22 = 1408 wide. The cell is at column
        // x and face entry f at 64·(1 + f) + x. The shape or box count is at 64·13 + x, then the
        // mask's halves or up to eight boxes from 64·14 + x.
        int size = WetGround.MAP_SIZE;
        int height = 2048;
        // Per cell: the cell with its tint, every face's sprite, every face's texturing
        // equation, then the shape and its mask or up to BOXES shell boxes.
        int width = size * (2 + FACES * 2 + BOXES);
        if (worldMap == null) {
            worldMap = new DynamicTexture(() -> "Squall world map", width, height, true);
            // The texture and its generation counter leave together: if the counter survived a
            // release, the rebuilt texture would stay empty until terrain happened to change.
            WetGround.onMapRelease(WetPass::releaseWorldMap);
        }

        Minecraft mc = Minecraft.getInstance();
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        // A resource reload brings new models: the texture is rebuilt from the start.
        if (worldMapModels != null && worldMapModels != models) {
            // Resetting both generations forces a fill from row 0 even when the map's generation
            // has not changed.
            worldMapGeneration = -1;
            fillGeneration = -1;
            worldMapAnchor = null;
        }
        int generation = WetGround.mapGeneration();
        if (generation == worldMapGeneration) {
            return;
        }

        long start = System.nanoTime();
        if (fillGeneration != generation) {
            // A new generation starts from the first row.
            fillGeneration = generation;
            fillRow = 0;
            // The lookups live for one fill only, so a new generation never reuses faces from the
            // last one.
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        // With no texture for the current level yet, the whole map is built at once.
        long until = worldMapAnchor != null && worldMapLevel == WetGround.mapLevel()
                ? budgetEnd : Long.MAX_VALUE;
        int[] cells = WetGround.map();
        BlockState[] states = WetGround.mapStates();
        int[] shapes = WetGround.mapShapes();
        long[] masks = WetGround.mapMasks();
        BlockColors colors = mc.getBlockColors();
        int atlasWidth = blockAtlas().getTexture().getWidth(0);
        int atlasHeight = blockAtlas().getTexture().getHeight(0);
        NativeImage pixels = worldMap.getPixels();
        while (fillRow < height) {
            int y = fillRow++;
            for (int x = 0; x < size; x++) {
                int i = x + y * size;
                int cell = cells[i];
                int[] faces = NO_FACES;
                BlockState state = states[i];
                if (state != null) {
                    // A model that cannot be read is a hole in the reflection, never a crash.
                    faces = SPRITES.computeIfAbsent(state, s -> safeFacesOf(models, s, atlasWidth, atlasHeight));
                    // faces[0] is the up face's sprite. 0 means even the particle sprite was
                    // refused, and the cell keeps its own low bytes.
                    if (faces[0] != 0) {
                        int tint = 0xFFFFFF;
                        // Tinted blocks take their colour from the world at the cell.
                        try {
                            BlockTintSource source = colors.getTintSource(state, 0);
                            if (source != null) {
                                tint = source.colorInWorld(state, mc.level,
                                        WetGround.mapPos(x, y / size, y % size));
                            }
                        } catch (RuntimeException ignored) {
                            // A failing tint leaves the block white.
                        }
                        // No channel drops below one.
                        int r = Math.max(1, tint >> 16 & 0xFF);
                        int g = Math.max(1, tint >> 8 & 0xFF);
                        int b = Math.max(1, tint & 0xFF);
                        // The tint replaces the cell's low three bytes, in ABGR order.
                        cell = cell & 0xFF000000 | b << 16 | g << 8 | r;
                    }
                }
                pixels.setPixelABGR(x, y, cell);
                for (int f = 0; f < FACES * 2; f++) {
                    pixels.setPixelABGR(x + size * (1 + f), y, faces[f]);
                }
                // Shapes the faces cannot describe carry their boxes, marked by their count;
                // the others keep their shape and mask.
                int[] boxes = NO_BOXES;
                // Only states with a non-zero shape look for boxes. A model that fails yields
                // none, and the shape and mask are written instead.
                if (state != null && shapes[i] != 0) {
                    boxes = BOX_LISTS.computeIfAbsent(state, s -> {
                        try {
                            return boxesOf(models.get(s));
                        } catch (RuntimeException e) {
                            return NO_BOXES;
                        }
                    });
                }
                if (boxes.length > 0) {
                    // Marker byte 3 with the count below it marks a box list instead of a shape;
                    // three boxes give 0x03000003.
                    pixels.setPixelABGR(x + size * (1 + FACES * 2), y, 0x03000000 | boxes.length);
                    for (int k = 0; k < boxes.length; k++) {
                        pixels.setPixelABGR(x + size * (2 + FACES * 2 + k), y, boxes[k]);
                    }
                } else {
                    pixels.setPixelABGR(x + size * (1 + FACES * 2), y, shapes[i]);
                    long mask = masks[i];
                    // The 64-bit mask is split across two columns, low half first.
                    pixels.setPixelABGR(x + size * (2 + FACES * 2), y, (int) mask);
                    pixels.setPixelABGR(x + size * (3 + FACES * 2), y, (int) (mask >>> 32));
                }
            }
            // The clock is read only after a row is written, so every call unpacks at least one
            // row.
            if (System.nanoTime() > until) {
                // The unpacked rows stay in place; the next frame continues where this one left.
                break;
            }
        }
        // Only a finished fill is uploaded. Until then the shader samples the previous upload, and
        // worldMapAnchor and worldMapLevel still describe that upload, so drawWet's shift stays
        // consistent with it.
        if (fillRow >= height) {
            worldMap.upload();
            worldMapGeneration = generation;
            worldMapAnchor = WetGround.mapAnchor();
            worldMapLevel = WetGround.mapLevel();
            worldMapModels = models;
            // Nothing more to look up until the next generation.
            SPRITES.clear();
            BOX_LISTS.clear();
        }
        WetGround.timeUpload(System.nanoTime() - start);
    }

    /** Frees the texture and forgets what it held. */
    private static void releaseWorldMap() {
        if (worldMap != null) {
            worldMap.close();
            worldMap = null;
        }
        worldMapGeneration = -1;
        fillGeneration = -1;
        worldMapAnchor = null;
        worldMapLevel = null;
        worldMapModels = null;
        SPRITES.clear();
        BOX_LISTS.clear();
    }

    /** {@link #facesOf}, with no faces for a model that fails to read. */
    private static int[] safeFacesOf(
            BlockStateModelSet models, BlockState state, int atlasWidth, int atlasHeight
    ) {
        try {
            return facesOf(models.get(state), models.getParticleMaterial(state).sprite(),
                    atlasWidth, atlasHeight);
        } catch (RuntimeException e) {
            return NO_FACES;
        }
    }

    /** The block sides, in the order of the texture's columns: up, down, east, west, north, south. */
    private static final Direction[] FACE_SIDES = {
            Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH
    };
    /** Faces per cell. */
    private static final int FACES = FACE_SIDES.length;

    /** No sprites and no equations: all zero. */
    private static final int[] NO_FACES = new int[FACES * 2];

    /** The packed equation that maps a position on a face straight to its texel. */
    private static final int IDENTITY = 0xFF404096;

    /**
     * Each of the block's six faces: its sprite in the atlas, then the equation that maps a
     * position on the face to a texel within that sprite.
     *
     * <p>The equation is read out of the quads. Where a face has several quads the largest wins.
     * Where no equation fits, the identity is used.
     */
    private static int[] facesOf(BlockStateModel model, TextureAtlasSprite particle, int atlasWidth, int atlasHeight) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A fixed seed picks the same parts every time, so a state's faces do not change between
        // builds.
        model.collectParts(RandomSource.create(42L), parts);
        // Faces without a usable quad fall back to the particle sprite.
        int fallback = spriteOf(particle, atlasWidth, atlasHeight);
        // Sprites of the six sides at 0..5 in FACE_SIDES order, their equations at 6..11.
        int[] faces = new int[FACES * 2];
        for (int f = 0; f < FACES; f++) {
            Direction side = FACE_SIDES[f];
            BakedQuad found = null;
            float foundArea = 0.0f;
            for (BlockStateModelPart part : parts) {
                // Quads are read from the side's own list and from the unculled list.
                for (int list = 0; list < 2; list++) {
                    for (BakedQuad quad : part.getQuads(list == 0 ? side : null)) {
                        // Quads facing another side are skipped, which also filters the unculled
                        // list.
                        if (quad.direction() != side) continue;
                        float area = area(quad);
                        // A quad must be larger by more than 1e-4 to win, so among equal quads the
                        // first read stays.
                        if (found == null || area > foundArea + 1.0e-4f) {
                            found = quad;
                            foundArea = area;
                        }
                    }
                }
            }
            int packed = found == null ? 0
                    : spriteOf(found.materialInfo().sprite(), atlasWidth, atlasHeight);
            // Bit 31 marks a tinted face.
            faces[f] = packed == 0 ? fallback
                    : packed | (found.materialInfo().isTinted() ? 0x80000000 : 0);
            // A face on the particle fallback takes the identity, since no quad of its own
            // supplies an equation.
            faces[FACES + f] = packed == 0 ? IDENTITY : mappingOf(found, side);
        }
        return faces;
    }

    /** How much surface a quad covers. */
    private static float area(BakedQuad quad) {
        Vector3f a = new Vector3f(quad.position(1)).sub(quad.position(0));
        Vector3f b = new Vector3f(quad.position(3)).sub(quad.position(0));
        return a.cross(b).length();
    }

    /**
     * The texturing equation of one quad: for each texel axis, whole coefficients in -1..1 for
     * the face's two coordinates and a bias, fitted to three of the quad's vertices.
     * {@link #IDENTITY} when no such equation fits.
     */
    private static int mappingOf(BakedQuad quad, Direction side) {
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float du = sprite.getU1() - u0;
        float dv = sprite.getV1() - v0;
        // Each vertex's position on the face and its texel within the sprite, in sixteenths.
        float[][] face = new float[3][];
        float[][] tex = new float[3][];
        // Three vertices are enough: an affine map is fixed by three points.
        for (int k = 0; k < 3; k++) {
            Vector3fc p = quad.position(k);
            face[k] = onFace(side, p.x(), p.y(), p.z());
            long uv = quad.packedUV(k);
            tex[k] = new float[] {
                    (UVPair.unpackU(uv) - u0) / du * 16.0f,
                    (UVPair.unpackV(uv) - v0) / dv * 16.0f
            };
        }
        // Solved from two edges of the triangle, with face[0] as the origin.
        float a1 = face[1][0] - face[0][0];
        float b1 = face[1][1] - face[0][1];
        float a2 = face[2][0] - face[0][0];
        float b2 = face[2][1] - face[0][1];
        float det = a1 * b2 - a2 * b1;
        // Three vertices on one line leave the two edges parallel, and no equation can be solved
        // from them.
        if (Math.abs(det) < 1.0e-3f) {
            return IDENTITY;
        }
        int[] m = new int[6];
        for (int k = 0; k < 2; k++) {
            float t1 = tex[1][k] - tex[0][k];
            float t2 = tex[2][k] - tex[0][k];
            // Cramer's rule for t = x·a + y·b along both edges. Example: a quad whose u runs
            // backwards, u = 16 − X, gives x = −1 and y = 0, and below a bias of 16.
            float x = (t1 * b2 - t2 * b1) / det;
            float y = (a1 * t2 - a2 * t1) / det;
            // Only whole coefficients in -1..1 can be packed.
            int xi = Math.round(x);
            int yi = Math.round(y);
            // Allowing 0.05 absorbs float error in the baked UVs. Turns that are not multiples of
            // 90 degrees, and stretched textures, give fractions or coefficients beyond ±1 and
            // fall back to the identity.
            if (Math.abs(x - xi) > 0.05f || Math.abs(y - yi) > 0.05f
                    || Math.abs(xi) > 1 || Math.abs(yi) > 1) {
                return IDENTITY;
            }
            int c = Math.round(tex[0][k] - xi * face[0][0] - yi * face[0][1]);
            // The bias must fit in seven bits.
            if (c < -64 || c > 63) {
                return IDENTITY;
            }
            m[k * 3] = xi;
            m[k * 3 + 1] = yi;
            m[k * 3 + 2] = c;
        }
        // Each coefficient, shifted to 0..2, takes two bits of the red byte: u's X and Y in the
        // low four bits, v's X and Y in the high four. The biases, shifted by 64, go in green for
        // u and blue for v. The identity u = X, v = Y gives red 2 | 1 << 2 | 1 << 4 | 2 << 6 =
        // 0x96 and both biases 0x40, which is IDENTITY.
        int red = (m[0] + 1) | (m[1] + 1) << 2 | (m[3] + 1) << 4 | (m[4] + 1) << 6;
        return 0xFF000000 | (m[5] + 64) << 16 | (m[2] + 64) << 8 | red;
    }

    /** The two coordinates a quad shares with its face, in texel directions measured from the
     *  top-left of the sprite: X to the right, Y down. Chosen by the side the quad carries. */
    private static float[] onFace(Direction side, float x, float y, float z) {
        return switch (side) {
            case DOWN -> new float[] {x * 16.0f, (1.0f - z) * 16.0f};
            case UP -> new float[] {x * 16.0f, z * 16.0f};
            case NORTH -> new float[] {(1.0f - x) * 16.0f, (1.0f - y) * 16.0f};
            case SOUTH -> new float[] {x * 16.0f, (1.0f - y) * 16.0f};
            case WEST -> new float[] {z * 16.0f, (1.0f - y) * 16.0f};
            case EAST -> new float[] {(1.0f - z) * 16.0f, (1.0f - y) * 16.0f};
        };
    }

    /**
     * The shell boxes for a shape whose surface the cube faces cannot describe.
     *
     * <p>Each flat face is paired with the nearest matching face further along its axis, and
     * boxes lying inside others are dropped. No boxes when none are left, when there are more
     * than {@link #BOXES}, or when one of them is the whole block.
     */
    private static int[] boxesOf(BlockStateModel model) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(42L), parts);
        List<int[]> faces = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (Direction side : Direction.values()) {
                for (BakedQuad quad : part.getQuads(side)) addFace(faces, quad);
            }
            for (BakedQuad quad : part.getQuads(null)) addFace(faces, quad);
        }
        // A set in insertion order: boxes that pack the same are kept once, in the order found.
        LinkedHashSet<Integer> boxes = new LinkedHashSet<>();
        boolean[] used = new boolean[faces.size()];
        for (int a = 0; a < faces.size(); a++) {
            int[] f = faces.get(a);
            if (used[a]) continue;
            int axis = f[0];
            // The nearest unused face further along the same axis, with the same extent on the
            // other two.
            int best = -1;
            for (int b = 0; b < faces.size(); b++) {
                int[] g = faces.get(b);
                if (b == a || used[b] || g[0] != axis) continue;
                if (g[1 + axis] > f[1 + axis]) {
                    boolean same = true;
                    for (int k = 0; k < 3; k++) {
                        if (k != axis && (g[1 + k] != f[1 + k] || g[4 + k] != f[4 + k])) same = false;
                    }
                    if (same && (best < 0 || g[1 + axis] < faces.get(best)[1 + axis])) best = b;
                }
            }
            int[] lo = {f[1], f[2], f[3]};
            int[] hi = {f[4], f[5], f[6]};
            // Unpaired, a face on the far edge becomes a slab a sixteenth thick just inside it,
            // 15..16. Any other unpaired face becomes a slab a sixteenth thick starting at its
            // plane.
            if (best >= 0) {
                // Paired: the box spans to the other face.
                used[best] = true;
                hi[axis] = faces.get(best)[1 + axis];
            } else if (hi[axis] >= 16) {
                lo[axis] = 15;
            } else {
                hi[axis] = lo[axis] + 1;
            }
            used[a] = true;
            // Boxes with no thickness on some axis are dropped.
            boolean thin = false;
            for (int k = 0; k < 3; k++) thin |= hi[k] <= lo[k];
            if (!thin)
                // Per axis a byte of low and high-minus-one nibbles, z on top, under a marker byte.
                boxes.add(0x01000000 | (lo[2] | (hi[2] - 1) << 4) << 16
                        | (lo[1] | (hi[1] - 1) << 4) << 8 | (lo[0] | (hi[0] - 1) << 4));
        }
        // Boxes inside another box are dropped.
        List<Integer> kept = new ArrayList<>();
        for (int box : boxes) {
            boolean inside = false;
            // other != box keeps a box from hiding itself; the set already holds no two equal
            // boxes.
            for (int other : boxes) inside |= other != box && contains(other, box);
            if (!inside) kept.add(box);
        }
        // 0x01F0F0F0 is the whole block.
        if (kept.isEmpty() || kept.size() > BOXES || kept.contains(0x01F0F0F0)) return NO_BOXES;
        int[] packed = new int[kept.size()];
        for (int k = 0; k < packed.length; k++) packed[k] = kept.get(k);
        return packed;
    }

    /** Whether one packed box lies wholly inside another; the marker byte is not compared. */
    private static boolean contains(int outer, int inner) {
        for (int shift = 0; shift < 24; shift += 8) {
            int o = outer >> shift & 0xFF;
            int i = inner >> shift & 0xFF;
            // The low nibble is the low bound, the high nibble the high bound minus one. The inner
            // box fits when neither bound lies outside the outer's on any axis.
            if ((i & 0xF) < (o & 0xF) || i >> 4 > (o >> 4)) return false;
        }
        return true;
    }

    /** Adds a quad flat on one axis as that axis and its bounds in sixteenths; others are skipped. */
    private static void addFace(List<int[]> faces, BakedQuad quad) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < 4; v++) {
            Vector3fc p = quad.position(v);
            float[] c = {p.x(), p.y(), p.z()};
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], c[k]);
                max[k] = Math.max(max[k], c[k]);
            }
        }
        int axis = -1;
        int[] face = new int[7];
        for (int k = 0; k < 3; k++) {
            // Clamped to 0..16 so every bound fits a nibble once the high is stored minus one.
            face[1 + k] = Math.max(0, Math.min(16, Math.round(min[k] * 16.0f)));
            face[4 + k] = Math.max(0, Math.min(16, Math.round(max[k] * 16.0f)));
            if (max[k] - min[k] < 1.0e-4f) {
                // Flat on a second axis too: a degenerate quad, skipped.
                if (axis >= 0) return;
                axis = k;
            }
        }
        // Flat on no axis: a sloped quad, which no box describes.
        if (axis < 0) return;
        face[0] = axis;
        faces.add(face);
    }

    /** A sprite packed for the shader: bits 0..11 and 12..23 its position in atlas units, bits
     *  24..30 its width in fours of units; 0 when it does not fit. */
    private static int spriteOf(TextureAtlasSprite sprite, int atlasWidth, int atlasHeight) {
        int unit = atlasUnit(atlasWidth, atlasHeight);
        int x = Math.round(sprite.getU0() * atlasWidth);
        int y = Math.round(sprite.getV0() * atlasHeight);
        int span = Math.round((sprite.getU1() - sprite.getU0()) * atlasWidth);
        int grid = unit * 4;
        if (x % unit != 0 || y % unit != 0 || span % grid != 0
                || x / unit >= 1 << 12 || y / unit >= 1 << 12
                || span < grid || span / grid > 127) {
            // Refused: the face has no sprite.
            return 0;
        }
        // A valid sprite never packs to 0, since its width field is at least 1, so 0 stays free
        // for "no sprite". Widths stop at 127, leaving bit 31 for facesOf's tint flag. Example: an
        // 8192-wide atlas has unit 2 and grid 8; a 16-pixel sprite at (64, 128) packs x 32, y 64,
        // width 2.
        int packed = x / unit | (y / unit) << 12;
        return span / grid << 24 | packed;
    }

    /** Atlas pixels per unit: 1 until the atlas is larger than 4096. */
    private static int atlasUnit(int atlasWidth, int atlasHeight) {
        // The smallest power of two that brings the atlas within 4096 units.
        int unit = 1;
        while (Math.max(atlasWidth, atlasHeight) > 4096 * unit) unit *= 2;
        // Examples: 4096 gives 1, 8192 gives 2, 10000 gives 4, so positions always fit spriteOf's
        // twelve bits.
        return unit;
    }

    /** Blends the haze over the frame. */
    private static void drawHaze(RenderPass pass, Matrix4f view) {
        try {
            if (haze == null) {
                haze = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(HAZE)
                        .withLocation(id("pipeline/haze"))
                        .withVertexShader(id("core/screen"))
                        .withFragmentShader(id("core/haze"))
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                        .withVertexBinding(0, DefaultVertexFormat.POSITION)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(haze);
            if (compiled == null) {
                Haze.fail("its shader did not compile", null);
                return;
            }
            ensureScreen();

            float[] tint = Haze.tint();
            Vector4f color = new Vector4f(tint[0], tint[1], tint[2], Haze.density());
            Vector3f amounts = new Vector3f(Haze.most(), Haze.sky(), Haze.glow());
            Matrix4f extra = new Matrix4f()
                    // The strike's flash.
                    .m00(Haze.flash())
                    // The vignette.
                    .m01(Haze.vignette())
                    // m10/m11 carry the glow target's texel size.
                    .m10(1.0f / glowTarget.width)
                    .m11(1.0f / glowTarget.height);
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                    .writeTransform(view, color, amounts, extra);

            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("SceneDepth", copy.getDepthTextureView(), sampler(FilterMode.NEAREST));
            pass.setUniform("Glow", glowTarget.getColorTextureView(), sampler(FilterMode.LINEAR));
            pass.setVertexBuffer(0, ((GpuBuffer) screen.handle).slice());
            pass.setIndexBuffer(indices.getBuffer(6), indices.type());
            pass.drawIndexed(6, 1, 0, 0, 0);
            Haze.drawn();
        } catch (RuntimeException e) {
            Haze.fail("drawing failed", e);
        }
    }

    /** Draws the wet windows from the copy's colour. */
    private static void drawWindows(RenderPass pass, Matrix4f view, Vec3 camera) {
        try {
            if (window == null) {
                window = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(COLOR)
                        .withLocation(id("pipeline/window"))
                        .withVertexShader(id("core/wet"))
                        .withFragmentShader(id("core/window"))
                        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(window);
            if (compiled == null) {
                windowBroken = true;
                Windows.fail("its shader did not compile", null);
                return;
            }

            GpuMesh mesh = Windows.mesh();
            int indexCount = Windows.quads() * 6;
            Matrix4f extra = new Matrix4f()
                    // The frost.
                    .m00(Windows.frost())
                    // The size of the copy.
                    .m20(copy.width).m21(copy.height);
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                    Windows.modelView(view, camera.x, camera.y, camera.z),
                    Windows.params(), new Vector3f(), extra);

            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            pass.setPipeline(compiled);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform("SceneColor", copy.getColorTextureView(), sampler(FilterMode.LINEAR));
            pass.setVertexBuffer(0, ((GpuBuffer) mesh.handle).slice());
            pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
            Windows.drawn();
        } catch (RuntimeException e) {
            windowBroken = true;
            Windows.fail("drawing failed", e);
        }
    }

    /** The full-screen quad the screen-space pipelines draw over the frame. Built once. */
    private static void ensureScreen() {
        if (screen == null) {
            // Corners in clip space, -1..1, in quad order; one quad takes 6 indices.
            screen = Gpu.mesh("Squall screen", false, 4, w -> {
                w.vertex(-1, -1, 0);
                w.vertex(1, -1, 0);
                w.vertex(1, 1, 0);
                w.vertex(-1, 1, 0);
            });
        }
    }

    /** Blurs the scene's colour into the quarter-size glow target. */
    private static void drawGlow() {
        try {
            if (glow == null) {
                glow = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(COLOR)
                        .withLocation(id("pipeline/glow"))
                        .withVertexShader(id("core/screen"))
                        .withFragmentShader(id("core/glow"))
                        .withColorTargetState(ColorTargetState.DEFAULT)
                        .withVertexBinding(0, DefaultVertexFormat.POSITION)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable(glow);
            if (compiled == null) {
                Haze.fail("the glow shader did not compile", null);
                return;
            }
            ensureScreen();

            Quality quality = WetGround.quality();
            // Below 0.001 the glow counts as off; the target is still cleared, so its readers see
            // black.
            boolean on = Haze.glow() > 0.001f;
            Vector4f taps = new Vector4f(on ? quality.glowTight : 0, on ? quality.glowWide : 0, 0, 0);
            GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(), taps, new Vector3f(), new Matrix4f());

            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Squall glow",
                    glowTarget.getColorTextureView(), Optional.of(new Vector4f(0, 0, 0, 1)))) {
                RenderSystem.bindDefaultUniforms(pass);
                // Clearing to black is the whole job when the glow is off.
                if (on) {
                    pass.setPipeline(compiled);
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", transforms);
                    pass.setUniform("SceneColor", copy.getColorTextureView(), sampler(FilterMode.LINEAR));
                    pass.setVertexBuffer(0, ((GpuBuffer) screen.handle).slice());
                    pass.setIndexBuffer(indices.getBuffer(6), indices.type());
                    pass.drawIndexed(6, 1, 0, 0, 0);
                }
            }
        } catch (RuntimeException e) {
            Haze.fail("drawing the glow failed", e);
        }
    }

    /**
     * Draws the wave rings into the wave target: a ring for each footstep, and one for each
     * drop it throws, once the drop has landed.
     */
    private static void drawWaves(Matrix4f view, Vec3 camera) {
        List<Footsteps.Step> steps = Footsteps.steps();
        // Returns only after one empty frame has cleared the target, so the last rings do not
        // linger.
        if (steps.isEmpty() && wavesClear) return;
        try {
            if (waves == null) {
                waves = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                        .withBindGroupLayout(DEPTH)
                        .withLocation(id("pipeline/waves"))
                        .withVertexShader(id("core/wet"))
                        .withFragmentShader(id("core/waves"))
                        // Additive into half floats: rings stack, and nothing clamps them.
                        .withColorTargetState(new ColorTargetState(
                                Optional.of(BlendFunction.ADDITIVE),
                                GpuFormat.RGBA16_FLOAT, 15))
                        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                        .withPrimitiveTopology(PrimitiveTopology.QUADS)
                        .withCull(false)
                        .build();
            }
            // Once broken, there is no pipeline: no mesh is built and the pass only clears the
            // target.
            CompiledRenderPipeline compiled = wavesBroken ? null : RenderSystem.getCompiledPipelineNullable(waves);
            if (compiled == null && !wavesBroken) {
                wavesBroken = true;
                LOGGER.error("Squall turned off waves from footsteps: the shader did not compile");
            }

            // Each ring: position, age, force, seed and size.
            double time = StormState.time;
            List<float[]> rings = new ArrayList<>();
            for (Footsteps.Step s : steps) {
                float age = (float) Math.max(0, time - s.time);
                rings.add(new float[] {s.x, s.y, s.z, age, s.force, s.seed, s.size});
                for (float[] drop : s.drops) {
                    float since = age - Footsteps.Step.flight(drop);
                    // A drop makes a ring during the second after it lands, where it lands.
                    if (!(since > 0 && since < 1)) continue;
                    // This equals Step.flight(drop). The drop moves that long at its x and z
                    // velocities, drop[3] and drop[5], and rings at the step's height.
                    float flight = age - since;
                    rings.add(new float[] {
                            drop[0] + drop[3] * flight, s.y, drop[2] + drop[5] * flight,
                            since, 0.0f, (drop[0] * 7.3f) % 1.0f, 0.2f + drop[6] * 12.0f
                    });
                }
            }
            GpuMesh mesh = rings.isEmpty() || compiled == null ? null
                    : Gpu.mesh("Squall waves", true, rings.size() * 4, w -> {
                for (float[] ring : rings) {
                    // The quad reaches 1.2 times the ring's size each way. A drop with drop[6] =
                    // 0.05 has size 0.8 and a quad 1.92 across.
                    float half = 1.2f * ring[6];
                    float age = ring[3] / 2.0f;
                    // A colour channel holds 0..1, and sizes run up to 2.2 (Footsteps).
                    float size = ring[6] / 2.2f;
                    float x = (float) (ring[0] - camera.x);
                    float y = (float) (ring[1] + 0.012 - camera.y);
                    float z = (float) (ring[2] - camera.z);
                    w.vertex(x - half, y, z - half, -half, -half, age, ring[4], ring[5], size);
                    w.vertex(x + half, y, z - half, half, -half, age, ring[4], ring[5], size);
                    w.vertex(x + half, y, z + half, half, half, age, ring[4], ring[5], size);
                    w.vertex(x - half, y, z + half, -half, half, age, ring[4], ring[5], size);
                }
            });

            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Squall waves",
                    waveTarget.getColorTextureView(), Optional.of(new Vector4f(0, 0, 0, 0)))) {
                RenderSystem.bindDefaultUniforms(pass);
                // A cleared target is the whole job once the last ring has faded out.
                if (mesh != null) {
                    int indexCount = rings.size() * 6;
                    GpuBufferSlice transforms = RenderSystem.getDynamicUniforms()
                            .writeTransform(view, new Vector4f(1), new Vector3f(), new Matrix4f());
                    RenderSystem.AutoStorageIndexBuffer indices =
                            RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                    pass.setPipeline(compiled);
                    RenderSystem.bindDefaultUniforms(pass);
                    pass.setUniform("DynamicTransforms", transforms);
                    pass.setUniform("SceneDepth", copy.getDepthTextureView(), sampler(FilterMode.NEAREST));
                    pass.setVertexBuffer(0, ((GpuBuffer) mesh.handle).slice());
                    pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
                    pass.drawIndexed(indexCount, 1, 0, 0, 0);
                }
            }
            // The mesh is retired once the pass is done with it.
            if (mesh != null) RainPainter.retireLater(mesh);
            // True only when nothing was drawn, which lets the next empty frame return early.
            wavesClear = mesh == null;
        } catch (RuntimeException e) {
            if (!wavesBroken) {
                LOGGER.error("Squall turned off waves from footsteps: drawing failed", e);
            }
            wavesBroken = true;
        }
    }

    /** A clamped sampler from the cache. */
    private static GpuSampler sampler(FilterMode filter) {
        return RenderSystem.getSamplerCache().getClampToEdge(filter);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("squall", path);
    }
}
