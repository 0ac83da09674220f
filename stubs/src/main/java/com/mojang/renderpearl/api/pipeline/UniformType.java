// Stand-in for the renderer's UniformType (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
