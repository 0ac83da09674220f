// Stand-in for the renderer's CompiledRenderPipeline (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline whose shaders were found; see RenderSystem.getCompiledPipelineNullable. */
public final class CompiledRenderPipeline {
    private final RenderPipeline pipeline;

    public CompiledRenderPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }
}
