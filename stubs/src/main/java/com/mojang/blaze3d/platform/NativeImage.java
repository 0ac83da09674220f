// Stand-in for the game's NativeImage (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.platform;

/** An image in memory, one ABGR int per pixel. */
public final class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public int getPixelABGR(int x, int y) {
        return pixels[x + y * width];
    }
}
