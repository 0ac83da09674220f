/*
 * Shows a short message on the local player's overlay line.
 */
package dev.squall.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Transient HUD messages. */
final class Messages {

    private Messages() {
    }

    static void overlay(LocalPlayer player, Component message) {
        player.sendOverlayMessage(message);
    }
}
