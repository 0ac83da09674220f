// Stand-in for the game's StringWidget (the game cannot be had here): only what Squall calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A line of text on a screen; clicking it does nothing. */
public class StringWidget extends AbstractWidget {

    public StringWidget(int width, int height, Component message) {
        super(0, 0, width, height, message);
    }
}
