// Stand-in for the renderer's PrimitiveTopology (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

/** Quads: four vertices each, drawn with six indices as two triangles. */
public enum PrimitiveTopology {
    QUADS
}
