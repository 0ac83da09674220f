// Stand-in for the renderer's VertexFormat (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.vertex;

import java.util.List;

/** The elements of one vertex, packed in order with no padding. */
public final class VertexFormat {
    /** One named element and its size in bytes. */
    public record Element(String name, int bytes) {
    }

    private final List<Element> elements;

    public VertexFormat(Element... elements) {
        this.elements = List.of(elements);
    }

    /** Bytes per vertex: position (12), UV (8) and colour (4) give 24. */
    public int getVertexSize() {
        int size = 0;
        for (Element element : elements) {
            size += element.bytes();
        }
        return size;
    }

    /** Where the element starts inside a vertex, or -1 when the format has none. */
    public int offsetOf(String name) {
        int offset = 0;
        for (Element element : elements) {
            if (element.name().equals(name)) {
                return offset;
            }
            offset += element.bytes();
        }
        return -1;
    }
}
