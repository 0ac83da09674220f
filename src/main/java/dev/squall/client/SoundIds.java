package dev.squall.client;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** {@code squall:*} sound identifiers. Sound definitions live in the resource pack. */
public final class SoundIds {

    private SoundIds() {
    }

    /** A variable-range sound event in the {@code squall} namespace. */
    public static SoundEvent event(String path) {
        // Hearing range follows playback volume instead of a fixed distance.
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("squall", path));
    }
}
