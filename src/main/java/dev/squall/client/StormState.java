package dev.squall.client;

/**
 * The storm's current condition, shared by the client-side systems.
 *
 * <p>Renderers and sounds read from here so the sky, rain, and fog all agree with one
 * another.</p>
 */
public final class StormState {
    /**
     * Only static fields, so no instance is made. Until first written, every level is 0, snowing
     * is false and the sun vector points straight up.
     */
    private StormState() {
    }

    /** Storm time in seconds. */
    public static double time;
    /** Direction of the sun. */
    public static float[] sun = {0f, 1f, 0f};
    /** How high the sun stands. */
    public static float sunHeight;
    /** Current rain level. */
    public static float rain;
    /** Current thunder level. */
    public static float thunder;
    /** How dark the sky and fog become. */
    public static float darkness;
    /** How wet everything is. */
    public static float wetness;
    /** Puddle coverage. */
    public static float puddles;
    /** How much snow has settled. */
    public static float snow;
    /** True while the rain is snow. */
    public static boolean snowing;
    /** Extra hoarfrost the storm itself lays. */
    public static float frost;
}
