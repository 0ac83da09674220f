// Stand-in for the renderer's GpuTextureView (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.textures;

/** A view of a whole texture, as samplers and render passes take it. */
public final class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }
}
