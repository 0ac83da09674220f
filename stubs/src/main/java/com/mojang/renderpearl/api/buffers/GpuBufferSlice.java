// Stand-in for the renderer's GpuBufferSlice (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.buffers;

/** A byte range of a buffer: {@code length} bytes from {@code offset}. */
public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
