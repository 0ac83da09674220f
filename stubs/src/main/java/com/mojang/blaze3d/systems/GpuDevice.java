// Stand-in for the renderer's GPU device (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** Makes buffers, textures and command encoders. */
public final class GpuDevice {
    /** GL names start at 1; 0 is no texture in GL. */
    private int nextGlId = 1;

    /**
     * A buffer holding a copy of {@code data}'s remaining bytes; {@code data} is left as it was.
     * Usage flags are not modelled.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        ByteBuffer copy = ByteBuffer.allocate(data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        copy.put(data.duplicate()).flip();
        return new GpuBuffer(label.get(), copy);
    }

    /** Stand-in only: a texture with its own GL name, its pixels all zero. */
    public GpuTexture createTexture(String label, GpuFormat format, int width, int height) {
        return new GlTexture(nextGlId++, label, format, width, height);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
