// Stand-in for the game's SoundEvent (the game cannot be had here): only what Squall calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A named sound the resource packs define. */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    /** A sound heard as far as its volume carries it. */
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    public Identifier getLocation() {
        return location;
    }
}
