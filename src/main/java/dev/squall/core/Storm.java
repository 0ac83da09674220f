package dev.squall.core;

/** The storm's own rules: how dark the sky grows, how readings ease, and when the clouds flash. */
public final class Storm {

    /**
     * The flash schedule's slot in seconds. Each slot holds at most one flash, the same width as
     * the thunder slots in StormSounds, so every flash can have its clap.
     */
    private static final double SLOT = 1.5;
    /** The chance of a flash in one slot at full thunder and frequency 100. */
    private static final float CHANCE = 0.15f;
    /** The shortest and longest a flash lasts, in seconds. */
    private static final float SHORTEST = 0.25f;
    private static final float LONGEST = 0.6f;

    private Storm() {
    }

    /** One cloud flash: where in the sky it lights, and how bright it is at this moment. */
    public record Flash(float[] direction, float brightness) {
    }

    /**
     * How dark the storm makes the sky, 0..1 for levels 0..1. Rain darkens it to 0.6 and thunder
     * the rest of the way, but thunder alone does nothing: rain 1 with thunder 0.5 gives 0.8, rain
     * 0 gives 0.
     */
    public static float darkness(float rain, float thunder) {
        return rain * (0.6f + 0.4f * thunder);
    }

    /**
     * One tick's step from current toward target, at most rate long and never past the target:
     * 0.5 toward 1 at rate 0.2 gives 0.7, and 0.9 toward 1 gives 1.
     */
    public static float ease(float current, float target, float rate) {
        return current < target
                ? Math.min(target, current + rate)
                : Math.max(target, current - rate);
    }

    /**
     * The flash lit at this time in seconds, or null. The answer depends on the arguments alone,
     * so the sky, the clouds and the thunder, asking separately, always agree.
     *
     * <p>Time is cut into 1.5 s slots. A slot holds a flash when its hash falls under the chance,
     * 0.15 × thunder × frequency / 100 (capped at 1): at full thunder and frequency 100 about one
     * slot in seven, a flash every 10 s; at frequency 200 one every 5 s. The flash starts somewhere
     * in its slot, lasts 0.25..0.6 s, and fades from its peak (0.5..1) to 0 as the square of the
     * time left: halfway through it shows a quarter of its peak.</p>
     */
    public static Flash flash(double time, float thunder, int frequency) {
        float chance = Math.min(1f, CHANCE * thunder * frequency / 100f);
        if (chance <= 0f) {
            return null;
        }
        long slot = (long) Math.floor(time / SLOT);
        long seed = slot * 0x2545F4914F6CDD1DL;
        if (Rng.unit(seed) >= chance) {
            return null;
        }
        float length = SHORTEST + (LONGEST - SHORTEST) * (float) Rng.unit(seed + 1);
        // The start leaves room for the whole flash inside the slot.
        double start = slot * SLOT + (SLOT - length) * Rng.unit(seed + 2);
        double age = time - start;
        if (age < 0 || age >= length) {
            return null;
        }
        float left = 1f - (float) (age / length);
        float peak = 0.5f + 0.5f * (float) Rng.unit(seed + 3);

        // Anywhere around, from low over the horizon (height 0.25) to high overhead (0.85).
        double around = 2 * Math.PI * Rng.unit(seed + 4);
        float up = 0.25f + 0.6f * (float) Rng.unit(seed + 5);
        float flat = (float) Math.sqrt(1 - up * up);
        float[] direction = {flat * (float) Math.cos(around), up, flat * (float) Math.sin(around)};
        return new Flash(direction, peak * left * left);
    }
}
