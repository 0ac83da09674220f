package dev.squall.core;

/** How much snow lies and how much frost the storm lays. Rates are per second, as in Puddles. */
public final class Snow {

    private static final float TICKS_PER_SECOND = 20f;
    /** How many times faster than the rate snow melts where it is not cold. */
    private static final float THAW = 4f;

    private Snow() {
    }

    /**
     * The snow cover after one tick. In the cold, while it falls, it builds toward 1 at rate × rain
     * per second; in the cold without snowfall it melts at rate × sunDry, and where it is not cold
     * at four times the rate on top. Rate 0.05 in full snowfall covers the ground in 20 s; a warm
     * biome melts it in at most 5 s.
     */
    public static float cover(float snow, float rain, boolean cold, float rate, float sunDry) {
        if (cold && rain > 0) {
            return Storm.ease(snow, 1f, rate * rain / TICKS_PER_SECOND);
        }
        float melt = cold ? sunDry : sunDry + THAW;
        return Storm.ease(snow, 0f, rate * melt / TICKS_PER_SECOND);
    }

    /**
     * The frost after one tick. In the cold it eases at rate per second toward frozen, or toward 1
     * while it snows; elsewhere it fades toward 0 at the same pace. In the cold at frozen 0.5 with
     * no snow, frost 0 reaches 0.5 in 10 s at rate 0.05, and fades again as the sun comes up.
     */
    public static float frost(float frost, boolean cold, boolean snowing, float frozen,
                              float rate) {
        float target = !cold ? 0f : snowing ? 1f : frozen;
        return Storm.ease(frost, target, rate / TICKS_PER_SECOND);
    }
}
