// Stand-in for NeoForge's RenderWeatherEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted on the game bus before the game draws its rain, with the columns it would fill.
 * Cancelled, the game draws none.
 */
public class RenderWeatherEvent extends Event implements ICancellableEvent {
    private final int[] columns;
    private final int count;
    private final float rainLevel;

    public RenderWeatherEvent(int[] columns, int count, float rainLevel) {
        this.columns = columns;
        this.count = count;
        this.rainLevel = rainLevel;
    }

    /**
     * Five ints per column, {@code count} columns: x, z, bottom y, top y and the packed light.
     * Column 2's top sits at index 2 * 5 + 3 = 13.
     */
    public int[] getColumns() {
        return columns;
    }

    public int getCount() {
        return count;
    }

    /** How hard it rains, 0..1. */
    public float getRainLevel() {
        return rainLevel;
    }
}
