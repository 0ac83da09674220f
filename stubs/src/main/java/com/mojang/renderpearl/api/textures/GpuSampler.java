// Stand-in for the renderer's GpuSampler (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.textures;

/** A clamp-to-edge sampler with its filter, and whether it reads mipmaps. */
public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
