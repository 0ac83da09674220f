// Stand-in for the game's LightningBolt (the game cannot be had here): only what Squall calls.
package net.minecraft.world.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A bolt of lightning where it strikes; gone after a few ticks. */
public class LightningBolt extends Entity {
    /** Ticks a bolt stays. */
    private static final int LIFE = 4;

    private final RandomSource random = RandomSource.create();
    private int age;

    public LightningBolt(ClientLevel level) {
        super(level, 0, 0);
    }

    /** On its first tick the bolt plays its thunder, heard from far off, and its impact, both at the bolt. */
    @Override
    public void tick() {
        super.tick();
        if (age == 0) {
            SoundManager sounds = Minecraft.getInstance().getSoundManager();
            sounds.play(new SimpleSoundInstance(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 10000.0F,
                    0.8F + random.nextFloat() * 0.2F, random, getX(), getY(), getZ()));
            sounds.play(new SimpleSoundInstance(SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.WEATHER, 2.0F,
                    0.5F + random.nextFloat() * 0.2F, random, getX(), getY(), getZ()));
        }
        if (++age >= LIFE) {
            discard();
        }
    }
}
