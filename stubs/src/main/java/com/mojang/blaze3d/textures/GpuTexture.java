// Stand-in for the renderer's GpuTexture (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture of one mip level that keeps its pixels; the device makes them (see GlTexture). */
public abstract class GpuTexture {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int[] pixels;
    private boolean closed;

    protected GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    /** Each mip halves the size, never below 1: 512 at mip 2 gives 128. */
    public int getWidth(int mip) {
        return Math.max(1, width >> mip);
    }

    public int getHeight(int mip) {
        return Math.max(1, height >> mip);
    }

    /**
     * Stand-in only: the live pixels, row by row, pixel (x, y) at {@code x + y * width}. Colour
     * formats hold ABGR ints, depth formats the bits of a float depth.
     */
    public int[] pixels() {
        return pixels;
    }

    public void close() {
        closed = true;
    }

    /** Stand-in only: whether {@link #close()} was called. */
    public boolean isClosed() {
        return closed;
    }
}
