package dev.squall.core;

/** The wet-ground quality levels, from the settings' 0, 1 and 2. */
public enum Quality {
    //    radius steps refine mapSteps glowTight glowWide
    LOW(12, 12, 2, 16, 4, 8),
    MEDIUM(20, 24, 3, 32, 6, 12),
    HIGH(28, 32, 5, 48, 8, 16);

    /**
     * The wet-ground mesh's radius in blocks. The block map reaches 32 blocks each way from the
     * mesh's anchor (31 on the far side), and a cell reads corners one column beyond the radius:
     * radius 28 reads out to 29, leaving two blocks in hand.
     */
    public final int radius;
    /** Screen-space steps a reflection ray marches. */
    public final int steps;
    /**
     * Halvings that pin down a reflection's hit. Under 8, since the shader gets refine + 8 ×
     * mapSteps in one number: refine 3 with mapSteps 32 gives 259.
     */
    public final int refine;
    /** Block steps a reflection ray marches through the block map, which is 64 blocks wide. */
    public final int mapSteps;
    /** The glow blur's taps: a tight one for the light's core and a wide one for its halo. */
    public final int glowTight;
    public final int glowWide;

    Quality(int radius, int steps, int refine, int mapSteps, int glowTight, int glowWide) {
        this.radius = radius;
        this.steps = steps;
        this.refine = refine;
        this.mapSteps = mapSteps;
        this.glowTight = glowTight;
        this.glowWide = glowWide;
    }

    /** The level for a setting: 0 low, 1 medium, anything else high, as the settings show it. */
    public static Quality of(int level) {
        return switch (level) {
            case 0 -> LOW;
            case 1 -> MEDIUM;
            default -> HIGH;
        };
    }
}
