// Stand-in for the game's BindGroupLayouts (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public final class BindGroupLayouts {
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder()
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .build();
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .build();

    private BindGroupLayouts() {
    }
}
