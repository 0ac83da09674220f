// Stand-in for the game's DefaultVertexFormat (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    /** Three floats: 12 bytes. */
    public static final VertexFormat POSITION = new VertexFormat(new VertexFormat.Element("Position", 12));
    /** Three floats, two floats, four colour bytes: 24 bytes. */
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(
            new VertexFormat.Element("Position", 12),
            new VertexFormat.Element("UV0", 8),
            new VertexFormat.Element("Color", 4));

    private DefaultVertexFormat() {
    }
}
