// Stand-in for the game's LightningBolt (the game cannot be had here): only what Squall calls.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;

/** A bolt of lightning where it strikes; gone after a few ticks. */
public class LightningBolt extends Entity {
    /** Ticks a bolt stays. */
    private static final int LIFE = 4;

    private int age;

    public LightningBolt(ClientLevel level) {
        super(level, 0, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (++age >= LIFE) {
            discard();
        }
    }
}
