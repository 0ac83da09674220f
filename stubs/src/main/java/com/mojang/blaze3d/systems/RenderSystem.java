// Stand-in for the game's RenderSystem (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** The renderer's global entry points, and the stand-in's log of draws. */
public final class RenderSystem {
    /**
     * One logged draw: the pass's label, the pipeline's location ("squall:pipeline/haze"), its index
     * count and the DynamicTransforms block it was given (laid out as {@link DynamicUniforms} writes
     * it), or null when it had none.
     */
    public record Draw(String pass, String pipeline, int indexCount, GpuBufferSlice transforms) {
    }

    private static final GpuDevice DEVICE = new GpuDevice();
    /** Null values are pipelines whose shaders are missing: checked once, then remembered. */
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new IdentityHashMap<>();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final List<Draw> DRAWS = new ArrayList<>();
    /** The stand-in draws no world, so its projection is the identity. */
    private static final GpuBufferSlice PROJECTION = projection();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /**
     * The compiled pipeline, or null when a shader file is missing from the classpath. The vertex
     * shader squall:core/dome must be at assets/squall/shaders/core/dome.vsh, the fragment shader
     * squall:core/haze at assets/squall/shaders/core/haze.fsh.
     */
    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        if (!COMPILED.containsKey(pipeline)) {
            COMPILED.put(pipeline, exists(pipeline.getVertexShader(), ".vsh")
                    && exists(pipeline.getFragmentShader(), ".fsh") ? new CompiledRenderPipeline(pipeline) : null);
        }
        return COMPILED.get(pipeline);
    }

    private static boolean exists(Identifier shader, String extension) {
        String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
        // The game's resources: what the thread's class loader sees (the game and its mods).
        return Thread.currentThread().getContextClassLoader().getResource(path) != null;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, t -> new AutoStorageIndexBuffer());
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    private static GpuBufferSlice projection() {
        ByteBuffer bytes = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        DynamicUniforms.putMatrix(bytes, new Matrix4f());
        return DEVICE.createBuffer(() -> "Projection", 0, bytes.flip()).slice();
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", PROJECTION);
    }

    /** Stand-in only: called by RenderPass for each draw. */
    public static void logDraw(String pass, String pipeline, int indexCount) {
        logDraw(pass, pipeline, indexCount, null);
    }

    /** Stand-in only: a draw with its DynamicTransforms block. */
    public static void logDraw(String pass, String pipeline, int indexCount, GpuBufferSlice transforms) {
        DRAWS.add(new Draw(pass, pipeline, indexCount, transforms));
    }

    /** Stand-in only: every draw since the last {@link #clearDraws()}, oldest first. */
    public static List<Draw> draws() {
        return List.copyOf(DRAWS);
    }

    /** Stand-in only. */
    public static void clearDraws() {
        DRAWS.clear();
    }

    /** Quad indices shared by every mesh, grown when a draw needs more. */
    public static final class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private int indexCount;

        /**
         * A buffer of at least {@code indexCount} indices, six per quad over its four vertices:
         * quad 1 gives 4, 5, 6, 6, 7, 4.
         */
        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || this.indexCount < indexCount) {
                if (buffer != null) {
                    buffer.close();
                }
                int quads = (indexCount + 5) / 6;
                ByteBuffer bytes = ByteBuffer.allocate(quads * 6 * IndexType.INT.bytes()).order(ByteOrder.LITTLE_ENDIAN);
                for (int q = 0; q < quads; q++) {
                    int v = q * 4;
                    bytes.putInt(v).putInt(v + 1).putInt(v + 2).putInt(v + 2).putInt(v + 3).putInt(v);
                }
                buffer = DEVICE.createBuffer(() -> "Sequential quad indices", 0, bytes.flip());
                this.indexCount = quads * 6;
            }
            return buffer;
        }

        public IndexType type() {
            return IndexType.INT;
        }
    }
}
