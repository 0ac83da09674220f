// Stand-in for the renderer's RenderPass (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.IndexType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;

/**
 * A pass over one colour target. The stand-in shades no pixels: each draw is checked the way a
 * backend would refuse it, then logged in {@link RenderSystem#draws()}.
 */
public final class RenderPass implements AutoCloseable {
    private final String label;
    private CompiledRenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private IndexType indexType;
    /** The DynamicTransforms block last set, logged with each draw. */
    private GpuBufferSlice transforms;

    public RenderPass(String label) {
        this.label = label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /** Only the DynamicTransforms block is kept, for the draw log; nothing is shaded. */
    public void setUniform(String name, GpuBufferSlice slice) {
        if (name.equals("DynamicTransforms")) {
            transforms = slice;
        }
    }

    /** Accepted and not kept: nothing is shaded. */
    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    /** Accepted and not kept: nothing is shaded. */
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    /**
     * Logs the draw. It needs a pipeline and an index buffer holding every index it reads: 12
     * indices from index 6 read up to index 18, 72 bytes of 4-byte indices.
     */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (pipeline == null) {
            throw new IllegalStateException("draw in pass '" + label + "' with no pipeline set");
        }
        if (indexBuffer == null || (long) (firstIndex + indexCount) * indexType.bytes() > indexBuffer.size()) {
            throw new IllegalStateException("draw in pass '" + label + "' reads past its index buffer");
        }
        RenderSystem.logDraw(label, pipeline.pipeline().getLocation().toString(), indexCount, transforms);
    }

    /** Nothing to release. */
    @Override
    public void close() {
    }
}
