// Stand-in for the game's SoundManager (the game cannot be had here): only what Squall calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Plays sounds. There is no audio here: a played sound is logged in {@link #played} and kept
 * active. A one-shot stays active until the next {@link #tick()} (the stand-in has no sound
 * lengths); a loop stays until it is stopped or stops itself.
 */
public class SoundManager {
    /** Stand-in only: every sound that started, oldest first, at the volume and pitch it started with. */
    public final List<Played> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    /**
     * Starts a sound. Listeners of {@link PlaySoundEvent} may change its volume and pitch first;
     * a sound left at volume 0 starts only if it {@code canStartSilent()}.
     */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound));
        if (event.getVolume() <= 0.0f && !sound.canStartSilent()) {
            return;
        }
        active.add(sound);
        played.add(new Played(sound.getLocation(), sound.getSource(), event.getVolume(), event.getPitch(),
                sound.getX(), sound.getY(), sound.getZ()));
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Stand-in only: the sounds playing now, at their volume and pitch of the moment. */
    public List<SoundInstance> playing() {
        return List.copyOf(active);
    }

    /** One game tick: tickable sounds tick, then stopped sounds and finished one-shots drop out. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
                tickable.tick();
            }
        }
        active.removeIf(sound -> !sound.isLooping()
                || sound instanceof AbstractTickableSoundInstance tickable && tickable.isStopped());
    }

    /** A sound as it started. Relative sounds give x, y, z from the listener. */
    public record Played(Identifier location, SoundSource source, float volume, float pitch,
                         double x, double y, double z) {
    }
}
