// Stands in for the Haze mod's fog state in the tests: Squall tints its reflected sky with it.
package dev.haze.client;

/** Answers from {@link #sky}, which a test sets; null (no fog to give) unless one does. */
public final class FogState {
    /** {r, g, b, horizon, zenith}. */
    public static float[] sky;

    public static float[] sky(double y) {
        return sky;
    }
}
