// Stand-in for the renderer's ColorTargetState (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/**
 * How a pipeline writes its colour target. The write mask has a bit per channel, red 1, green 2,
 * blue 4, alpha 8, so 15 writes all four.
 */
public record ColorTargetState(Optional<BlendFunction> blend, GpuFormat format, int writeMask) {
    /** No blending: the colour replaces what is there. */
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15);

    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend), GpuFormat.RGBA8_UNORM, 15);
    }
}
