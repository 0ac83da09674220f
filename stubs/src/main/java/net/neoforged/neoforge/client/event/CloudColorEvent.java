// Stand-in for NeoForge's CloudColorEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus each frame before the clouds are drawn; listeners may tint them. */
public class CloudColorEvent extends Event {
    private int color;

    public CloudColorEvent(int color) {
        this.color = color;
    }

    /** The colour as ARGB, e.g. 0xFFFFFFFF for opaque white. */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
