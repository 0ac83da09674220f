package dev.squall.client.render;

import org.joml.Matrix4f;

/**
 * The camera position and matrices of the latest latched frame, kept until the wet pass runs for it.
 */
public final class FrameView {
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static double x;
    private static double y;
    private static double z;
    private static boolean fresh;

    private FrameView() {}

    /** Latches one world pass: the camera and the matrices it renders with. */
    public static void set(double camX, double camY, double camZ, Matrix4f view, Matrix4f projection) {
        x = camX;
        y = camY;
        z = camZ;
        // Copied into the held matrices, so the caller may reuse its own afterwards.
        VIEW.set(view);
        PROJECTION.set(projection);
        fresh = true;
    }

    /** Runs the wet pass once for the latched frame. */
    public static void runWetPass() {
        if (!fresh) {
            return;
        }
        // Cleared before running, so repeated calls do nothing until the next set, even if the
        // pass throws.
        fresh = false;
        // Later sets cannot change the matrices this pass receives.
        GlWetPass.run(x, y, z, new Matrix4f(VIEW), new Matrix4f(PROJECTION));
    }
}
