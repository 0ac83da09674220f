// Stand-in for the game's LocalPlayer (the game cannot be had here): only what Squall calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The player at this client: 0.6 wide, 1.8 tall, eyes 1.62 above the feet. */
public class LocalPlayer extends LivingEntity {
    private static final double EYE_HEIGHT = 1.62;

    private Component overlayMessage;

    public LocalPlayer(ClientLevel level) {
        super(level, 0.6F, 1.8F);
    }

    public double getEyeY() {
        return getY() + EYE_HEIGHT;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /** Shows a message above the hotbar; the last one is kept. */
    public void sendOverlayMessage(Component message) {
        overlayMessage = message;
    }

    /** Stand-in only: the last overlay message, or null. */
    public Component overlayMessage() {
        return overlayMessage;
    }
}
