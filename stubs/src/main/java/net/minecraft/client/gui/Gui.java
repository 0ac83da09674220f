// Stand-in for the game's Gui (the game cannot be had here): only what Squall calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Holds the screen shown over the world, if any. */
public class Gui {
    private final Minecraft minecraft;
    private final int width;
    private final int height;
    private Screen screen;

    public Gui(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
    }

    /** The screen shown; null while the player is in the world. */
    public Screen screen() {
        return screen;
    }

    /**
     * Closes the shown screen (its {@code removed()} runs) and opens the new one, which lays out
     * its widgets for the window. Null closes without opening anything. Showing a screen again
     * lays it out afresh.
     */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, width, height);
        }
    }
}
