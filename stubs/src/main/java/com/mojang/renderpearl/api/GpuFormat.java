// Stand-in for the renderer's GpuFormat (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api;

/** Texel formats of textures and colour targets. */
public enum GpuFormat {
    RGBA8_UNORM,
    RGBA16_FLOAT,
    DEPTH32_FLOAT
}
