// Stand-in for the game's RenderTarget (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

/** A colour texture and an optional depth texture of one size. */
public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTexture colorTexture;
    private final GpuTextureView colorTextureView;
    private final GpuTexture depthTexture;
    private final GpuTextureView depthTextureView;

    /** A null {@code depth} format gives no depth texture. */
    public RenderTarget(String label, int width, int height, GpuFormat color, GpuFormat depth) {
        this.width = width;
        this.height = height;
        this.colorTexture = RenderSystem.getDevice().createTexture(label + " colour", color, width, height);
        this.colorTextureView = new GpuTextureView(colorTexture);
        this.depthTexture = depth == null ? null
                : RenderSystem.getDevice().createTexture(label + " depth", depth, width, height);
        this.depthTextureView = depth == null ? null : new GpuTextureView(depthTexture);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    /** Null when the target has no depth. */
    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    public void copyColorFrom(RenderTarget source) {
        copy(source.colorTexture, colorTexture);
    }

    public void copyDepthFrom(RenderTarget source) {
        copy(source.depthTexture, depthTexture);
    }

    public void destroyBuffers() {
        colorTexture.close();
        if (depthTexture != null) {
            depthTexture.close();
        }
    }

    /** Copies the rectangle both textures cover, from the top-left corner. */
    private static void copy(GpuTexture from, GpuTexture to) {
        int width = Math.min(from.getWidth(0), to.getWidth(0));
        int height = Math.min(from.getHeight(0), to.getHeight(0));
        for (int y = 0; y < height; y++) {
            System.arraycopy(from.pixels(), y * from.getWidth(0), to.pixels(), y * to.getWidth(0), width);
        }
    }
}
