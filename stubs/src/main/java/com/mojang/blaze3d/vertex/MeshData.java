// Stand-in for the game's MeshData (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** The vertices a BufferBuilder wrote. */
public final class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;

    MeshData(ByteBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    /** Every written vertex, little-endian. */
    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    /** Nothing to free. */
    @Override
    public void close() {
    }
}
