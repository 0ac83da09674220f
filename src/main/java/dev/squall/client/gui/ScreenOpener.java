package dev.squall.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Reads and sets the screen the game is currently showing.
 */
public final class ScreenOpener {
    private ScreenOpener() {}

    /** The screen currently shown. */
    public static Screen current(Minecraft client) {
        return client.gui.screen();
    }

    /**
     * Package-private, so only classes in this package switch screens through it.
     */
    static void open(Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }
}
