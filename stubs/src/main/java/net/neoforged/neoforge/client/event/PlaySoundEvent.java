// Stand-in for NeoForge's PlaySoundEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/**
 * Posted on the game bus as a sound is about to play. Listeners may change its volume and
 * pitch; the sound plays with what they leave.
 */
public class PlaySoundEvent extends Event {
    private final SoundInstance sound;
    private float volume;
    private float pitch;

    public PlaySoundEvent(SoundInstance sound) {
        this.sound = sound;
        this.volume = sound.getVolume();
        this.pitch = sound.getPitch();
    }

    public SoundInstance getSound() {
        return sound;
    }

    /** The sound's name, e.g. {@code minecraft:weather.rain}. */
    public Identifier getName() {
        return sound.getLocation();
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
}
