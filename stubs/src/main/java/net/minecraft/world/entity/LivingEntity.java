// Stand-in for the game's LivingEntity (the game cannot be had here): only what Squall calls.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;

/** A creature that walks: a mob, or the player. */
public class LivingEntity extends Entity {
    public LivingEntity(ClientLevel level, float width, float height) {
        super(level, width, height);
    }
}
