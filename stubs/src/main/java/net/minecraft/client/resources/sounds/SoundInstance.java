// Stand-in for the game's SoundInstance (the game cannot be had here): only what Squall calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** One playing of a sound: where, how loud, at what pitch. */
public interface SoundInstance {

    Identifier getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    /** True when x, y, z are measured from the listener rather than placed in the world. */
    boolean isRelative();

    /** Whether the sound may start at volume 0 (a loop that fades in does); otherwise it is skipped. */
    default boolean canStartSilent() {
        return false;
    }

    /** How the sound fades with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }
}
