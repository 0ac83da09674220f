// Stand-in for the game's ByteBufferBuilder (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A fixed-size, little-endian byte buffer filled from the start. */
public final class ByteBufferBuilder implements AutoCloseable {
    private final ByteBuffer buffer;
    private int used;

    private ByteBufferBuilder(int bytes) {
        this.buffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Holds exactly {@code bytes}: writing more throws. */
    public static ByteBufferBuilder exactlySized(int bytes) {
        return new ByteBufferBuilder(bytes);
    }

    /** Claims the next {@code bytes} and returns where they start. */
    int reserve(int bytes) {
        if (used + bytes > buffer.capacity()) {
            throw new IllegalStateException("buffer of " + buffer.capacity() + " bytes is full");
        }
        int start = used;
        used += bytes;
        return start;
    }

    ByteBuffer buffer() {
        return buffer;
    }

    /** The bytes claimed so far. */
    ByteBuffer written() {
        return buffer.slice(0, used).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Nothing to free: the heap buffer goes with the builder. */
    @Override
    public void close() {
    }
}
