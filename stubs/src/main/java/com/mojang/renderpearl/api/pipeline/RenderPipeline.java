// Stand-in for the renderer's RenderPipeline (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Everything a draw needs besides its buffers: shaders, vertex format, blend, depth and bindings. */
public final class RenderPipeline {
    /** Bind group layouts every pipeline built from the snippet starts with. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {
    }

    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final boolean cull;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.vertexShader = builder.vertexShader;
        this.fragmentShader = builder.fragmentShader;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetState = builder.colorTargetState;
        this.depthStencilState = builder.depthStencilState;
        this.vertexBindings = Map.copyOf(builder.vertexBindings);
        this.primitiveTopology = builder.primitiveTopology;
        this.cull = builder.cull;
    }

    public static Builder builder(Snippet snippet) {
        return new Builder(snippet);
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    /** Null when the pipeline has no depth test. */
    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    /** The format bound at {@code slot}, or null. */
    public VertexFormat getVertexFormat(int slot) {
        return vertexBindings.get(slot);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public boolean isCull() {
        return cull;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** Every {@code with} call changes this builder and returns it, so a dropped result still counts. */
    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.QUADS;
        private boolean cull = true;

        private Builder(Snippet snippet) {
            bindGroupLayouts.addAll(snippet.bindGroupLayouts());
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
