// Stand-in for the renderer's command encoder (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

/** Opens render passes, clearing their targets first when asked. */
public final class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    /** A clear colour of (0, 0, 0, 1) fills the colour texture with 0xFF000000. */
    public RenderPass createRenderPass(
            Supplier<String> label,
            GpuTextureView color,
            Optional<Vector4fc> clearColor,
            GpuTextureView depth,
            OptionalDouble clearDepth) {
        clearColor.ifPresent(c -> Arrays.fill(color.texture().pixels(),
                channel(c.w()) << 24 | channel(c.z()) << 16 | channel(c.y()) << 8 | channel(c.x())));
        clearDepth.ifPresent(d -> Arrays.fill(depth.texture().pixels(), Float.floatToIntBits((float) d)));
        return new RenderPass(label.get());
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }
}
