// Stand-in for the game's RenderPipelines (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.List;

public final class RenderPipelines {
    /** The globals every pipeline binds. */
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(List.of(
            BindGroupLayout.builder().withUniform("Globals", UniformType.UNIFORM_BUFFER).build()));

    private RenderPipelines() {
    }
}
