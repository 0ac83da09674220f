package dev.squall.client.render;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Hands the projection the world was drawn with on to the passes drawn after it.
 */
public final class LevelProjection {

    private static final Matrix4f MATRIX = new Matrix4f();
    private static boolean captured;

    private LevelProjection() {}

    /** Stores the projection the world will be drawn with. */
    public static void capture(Matrix4fc projection) {
        // Copied into its own matrix, so later changes to the caller's matrix are not seen.
        MATRIX.set(projection);
        captured = true;
    }

    /**
     * Takes the captured projection, clearing the capture.
     *
     * @param fallback used if nothing was captured since the last take
     * @return a copy of the captured projection, or of the fallback
     */
    public static Matrix4f take(Matrix4fc fallback) {
        // Returns a new matrix each time; clearing the capture makes a frame without a capture use
        // the fallback, not a stale projection.
        Matrix4f result = new Matrix4f(captured ? MATRIX : fallback);
        captured = false;
        return result;
    }
}
