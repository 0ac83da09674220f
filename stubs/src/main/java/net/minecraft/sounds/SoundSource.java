// Stand-in for the game's SoundSource (the game cannot be had here): only what Squall calls.
package net.minecraft.sounds;

/** The volume slider a sound answers to. */
public enum SoundSource {
    MASTER,
    WEATHER
}
