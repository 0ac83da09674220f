// Stand-in for the renderer's DepthStencilState (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

/** The depth test and whether the pipeline writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean depthWrite) {
}
