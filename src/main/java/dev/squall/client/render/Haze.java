package dev.squall.client.render;

import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storm haze: tint, fog density, sky backdrop, light glow, lightning flash and dark edges, all scaled
 * by the rain, the thunder, the sun's height and the configured strength.
 *
 * Every piece of it is a setting, and a failure turns the haze off for good.
 */
public final class Haze {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    /** Frames drawn, and whether the haze has stopped for good. */
    private static int draws;
    /**
     * Only fail sets this, and nothing here clears it.
     */
    private static boolean broken;

    private Haze() {
    }

    /** The one gate every piece checks. */
    public static boolean active() {
        SquallConfig config = SquallClient.config();
        // Rain at or below 0.01 keeps every piece off.
        return SkyPainter.active() && (config.rainHaze() || config.lightGlow() || config.darkEdges())
                && StormState.rain > 0.01f && !broken;
    }

    /** Frames the haze has drawn into. */
    public static int draws() {
        return draws;
    }

    /** Whether the haze has been switched off. */
    public static boolean broken() {
        return broken;
    }

    /** A full-screen layer really drew. */
    public static void drawn() {
        draws++;
    }

    /** Disables the haze once and logs why. */
    public static void fail(String why, Throwable cause) {
        // Only the first failure is logged.
        if (broken) return;
        broken = true;
        LOGGER.error("Squall turned off rain haze: {}", why, cause);
    }

    private static float strength() {
        // Strength is in percent: 100 gives 1.0, and 150 gives 1.5.
        return SquallClient.config().strength() / 100f;
    }

    /** Frame tint: a blue-grey scaled by the sun's height and darkened by the storm. */
    public static float[] tint() {
        // sunHeight 0 gives 0.18 and 0.5 gives 0.98. The floor of 0.08 applies at sunHeight
        // −0.0625 and below.
        float day = Math.max(0.08f, Math.min(1f, 0.18f + StormState.sunHeight * 1.6f));
        // With darkness 1 at full strength, light falls to 0.55 × day.
        float light = day * (1f - 0.45f * StormState.darkness * Math.min(1f, strength()));
        return new float[]{0.52f * light, 0.6f * light, 0.72f * light};
    }

    /** Fog density, rising with thunder and rain. */
    public static float density() {
        return (0.012f + 0.016f * StormState.thunder) * StormState.rain * strength();
    }

    /** Sky backdrop opacity, capped at 0.85. */
    public static float most() {
        if (!SquallClient.config().rainHaze()) return 0f;
        // Thunder 1, rain 1 and strength 1 give 0.75, under the cap.
        return Math.min(0.85f, (0.55f + 0.2f * StormState.thunder) * StormState.rain * (0.6f + 0.4f * strength()));
    }

    /** Half of the backdrop opacity. */
    public static float sky() {
        return 0.5f * most();
    }

    /** Light glow strength, stronger as the sun goes down and the storm darkens. */
    public static float glow() {
        if (!SquallClient.config().lightGlow()) return 0f;
        // dark is 0 once sunHeight reaches 0.4, and 1 at −0.1 and below.
        float dark = 1f - Math.max(0f, Math.min(1f, 0.2f + StormState.sunHeight * 2f));
        return StormState.rain * Math.min(1.5f, strength()) * (0.12f + 0.85f * dark + 0.2f * StormState.darkness);
    }

    /** The lightning flash brightness on this frame. */
    public static float flash() {
        return SkyPainter.flashBrightness();
    }

    /** Corner shadow strength. */
    public static float vignette() {
        if (!SquallClient.config().darkEdges()) return 0f;
        return 0.3f * StormState.rain * Math.min(1f, strength());
    }
}
