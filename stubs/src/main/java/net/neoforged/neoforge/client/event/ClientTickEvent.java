// Stand-in for NeoForge's ClientTickEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each client tick. */
public abstract class ClientTickEvent extends Event {

    /** Before the tick: before key presses are handled and the world moves. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the tick: the world and sounds have moved on. */
    public static class Post extends ClientTickEvent {
    }
}
