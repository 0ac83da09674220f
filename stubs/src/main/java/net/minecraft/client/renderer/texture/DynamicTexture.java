// Stand-in for the game's DynamicTexture (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import java.util.function.Supplier;

/** A texture filled from an image in memory: pixels set on the image reach the texture on upload. */
public class DynamicTexture extends AbstractTexture {
    private final int width;
    private final int height;
    private final NativeImage pixels;

    /** The flag is accepted and not used: both image and texture start all zero. */
    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        super(RenderSystem.getDevice().createTexture(label.get(), GpuFormat.RGBA8_UNORM, width, height));
        this.width = width;
        this.height = height;
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Copies the image into the texture. */
    public void upload() {
        int[] texels = getTexture().pixels();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                texels[x + y * width] = pixels.getPixelABGR(x, y);
            }
        }
    }
}
