// Stand-in for the game's AbstractTickableSoundInstance (the game cannot be had here): only what Squall calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound the sound manager ticks every game tick while it plays, until it stops itself. */
public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        super(event, source, random);
    }

    /** Runs once a game tick while the sound plays, e.g. to change its volume. */
    public abstract void tick();

    public boolean isStopped() {
        return stopped;
    }

    /** Ends the sound; the sound manager drops it at its next tick. */
    protected final void stop() {
        stopped = true;
    }
}
