// Stand-in for the game's AbstractTexture (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture the game holds, with its view. */
public class AbstractTexture {
    private final GpuTexture texture;
    private final GpuTextureView textureView;

    public AbstractTexture(GpuTexture texture) {
        this.texture = texture;
        this.textureView = new GpuTextureView(texture);
    }

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public void close() {
        texture.close();
    }
}
