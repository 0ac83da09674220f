// Stand-in for NeoForge's IConfigScreenFactory (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** Builds a mod's settings screen when the player opens it from the mods list. */
@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    /** The screen to show; leaving it returns to {@code parent}. */
    Screen createScreen(ModContainer container, Screen parent);
}
