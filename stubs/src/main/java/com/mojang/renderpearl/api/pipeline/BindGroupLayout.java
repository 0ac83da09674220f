// Stand-in for the renderer's BindGroupLayout (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

/** The named uniforms and samplers a pipeline binds. */
public final class BindGroupLayout {
    /** One binding by name. */
    public record Entry(String name, UniformType type) {
    }

    private final List<Entry> entries;

    private BindGroupLayout(List<Entry> entries) {
        this.entries = List.copyOf(entries);
    }

    public List<Entry> entries() {
        return entries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        private Builder() {
        }

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(entries);
        }
    }
}
