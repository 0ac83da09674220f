// Stand-in for the renderer's BlendFactor (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor {
    ZERO,
    ONE,
    SRC_ALPHA,
    ONE_MINUS_SRC_ALPHA,
    DST_COLOR
}
