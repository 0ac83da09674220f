// Stand-in for the game's Options (the game cannot be had here): only what Squall calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** The game's settings; here only the key bindings, in the order they were registered. */
public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}
