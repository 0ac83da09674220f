/*
 * Recolours each cloud ARGB value while the sky painter is active and storm sky is on, darkening
 * and thickening clouds by storm darkness, then lifting them toward pale blue-white by flash
 * brightness.
 */
package dev.squall.client.render;

import dev.squall.client.SquallClient;
import dev.squall.client.StormState;

/**
 * Tints the colour handed to Minecraft for the clouds as it draws them: darker
 * in a storm, brighter during a flash.
 */
public final class StormClouds {
    /**
     * Updated on every call, even when the tint is skipped.
     */
    private static int calls;
    private static int last;

    private StormClouds() {}

    public static int calls() { return calls; }

    public static int last() { return last; }

    public static int tint(int argb) {
        calls++;
        last = argb;

        if (!SkyPainter.active() || !SquallClient.config().stormSky()) {
            return argb;
        }
        // Strength caps at 1.5, then dim caps at 1.
        float strength = Math.min(1.5f, SquallClient.config().strength() / 100f);
        float dim = Math.min(1f, StormState.darkness * strength);
        float flash = Math.min(1f, SkyPainter.flashBrightness());

        float a = (argb >>> 24) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;

        // At dim 1, red keeps about 41%, green 43%, blue 45%, and alpha gains 0.25.
        float dark = 1f - 0.55f * dim;
        r *= dark * (1f - 0.08f * dim);
        g *= dark * (1f - 0.04f * dim);
        b *= dark;
        a = Math.min(1f, a + 0.25f * dim);

        // A full flash moves each channel 70% toward its target.
        r += (0.75f - r) * flash * 0.7f;
        g += (0.80f - g) * flash * 0.7f;
        b += (0.95f - b) * flash * 0.7f;

        return (Math.round(a * 255f) << 24)
            | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
