// Stand-in for the game's BufferBuilder (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/**
 * Writes vertices into a ByteBufferBuilder in the format's layout. {@code addVertex} starts a
 * vertex and writes its position; {@code setUv} and {@code setColor} fill the rest of it.
 */
public final class BufferBuilder {
    private final ByteBufferBuilder bytes;
    private final VertexFormat format;
    private int vertexStart;
    private int vertices;

    /** Only quads are built here, so the topology changes nothing. */
    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.format = format;
    }

    /** Throws when the buffer has no room for another vertex. */
    public BufferBuilder addVertex(float x, float y, float z) {
        vertexStart = bytes.reserve(format.getVertexSize());
        ByteBuffer buffer = bytes.buffer();
        buffer.putFloat(vertexStart, x);
        buffer.putFloat(vertexStart + 4, y);
        buffer.putFloat(vertexStart + 8, z);
        vertices++;
        return this;
    }

    public BufferBuilder setUv(float u, float v) {
        int at = vertexStart + offset("UV0");
        bytes.buffer().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    /** One byte per channel, red first; 0.5 gives 128 and values outside 0..1 are clamped. */
    public BufferBuilder setColor(float red, float green, float blue, float alpha) {
        int at = vertexStart + offset("Color");
        ByteBuffer buffer = bytes.buffer();
        buffer.put(at, channel(red));
        buffer.put(at + 1, channel(green));
        buffer.put(at + 2, channel(blue));
        buffer.put(at + 3, channel(alpha));
        return this;
    }

    /** Throws when no vertex was written. */
    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("no vertices were written");
        }
        return new MeshData(bytes.written());
    }

    private int offset(String element) {
        int offset = format.offsetOf(element);
        if (offset < 0) {
            throw new IllegalStateException("the vertex format has no " + element);
        }
        return offset;
    }

    private static byte channel(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }
}
