// Stand-in for the renderer's sampler cache (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

/** One clamp-to-edge sampler per filter mode, with and without mipmaps, made on first use. */
public final class SamplerCache {
    private final Map<FilterMode, GpuSampler> plain = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> mipmapped = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getClampToEdge(filter, false);
    }

    public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) {
        return (mipmaps ? mipmapped : plain).computeIfAbsent(filter, f -> new GpuSampler(f, mipmaps));
    }
}
