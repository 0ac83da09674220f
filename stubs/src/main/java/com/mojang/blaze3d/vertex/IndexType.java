// Stand-in for the renderer's index type (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.vertex;

/** The width of one index; the stand-in's sequential buffers use ints. */
public enum IndexType {
    INT(4);

    private final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }

    public int bytes() {
        return bytes;
    }
}
