// Stand-in for the renderer's GpuBuffer (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A buffer on the stand-in device: it keeps the bytes it was created with. */
public final class GpuBuffer {
    private final String label;
    private final ByteBuffer bytes;
    private boolean closed;

    /** Keeps {@code bytes} as given; the device hands in its own copy. */
    public GpuBuffer(String label, ByteBuffer bytes) {
        this.label = label;
        this.bytes = bytes;
    }

    public String getLabel() {
        return label;
    }

    /** Size in bytes. */
    public int size() {
        return bytes.capacity();
    }

    /** Stand-in only: the bytes, read-only and little-endian, from 0 to {@link #size()}. */
    public ByteBuffer bytes() {
        return bytes.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The whole buffer. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public void close() {
        closed = true;
    }

    /** Stand-in only: whether {@link #close()} was called. */
    public boolean isClosed() {
        return closed;
    }
}
