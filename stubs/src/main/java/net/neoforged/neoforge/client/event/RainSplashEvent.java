// Stand-in for NeoForge's RainSplashEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus for each rain splash the game would add; cancelled, it adds none. */
public class RainSplashEvent extends Event implements ICancellableEvent {
    private final double x;
    private final double y;
    private final double z;

    public RainSplashEvent(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
