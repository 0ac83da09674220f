// Stand-in for the game's SoundEvents (the game cannot be had here): only what Squall calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** The game's own sounds that Squall and the host play. */
public final class SoundEvents {
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = event("entity.lightning_bolt.thunder");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = event("entity.lightning_bolt.impact");
    /** Rain falling around the player. */
    public static final SoundEvent WEATHER_RAIN = event("weather.rain");
    /** Rain falling on a roof above the player. */
    public static final SoundEvent WEATHER_RAIN_ABOVE = event("weather.rain.above");

    private SoundEvents() {
    }

    private static SoundEvent event(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
