package dev.squall.client.gui;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;

/** Opens the game's own key binding screen, where Squall's keys are set. */
public final class KeyBinds {

    private KeyBinds() {
    }

    /** The game's key binding screen; leaving it returns to {@code parent}. */
    public static Screen screen(Screen parent, Options options) {
        return new KeyBindsScreen(parent, options);
    }
}
