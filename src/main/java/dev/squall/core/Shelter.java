package dev.squall.core;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Where rain reaches the ground and where it gathers and runs, on a square
 * grid of size × size columns (gx, gz). A column may hold an open surface
 * under the sky, a covered floor under a roof, and a blocker: a block without
 * a flat top, such as stairs, standing on the ground.
 *
 * <p>Corners lie between columns: corner (x, z) touches columns x-1..x and
 * z-1..z, and runs 0..size on each axis. A cell drawn at column (gx, gz) reads
 * its corners (gx, gz) to (gx+1, gz+1). Corners at the grid edge touch fewer
 * columns: corner (0, 0) touches only column (0, 0).
 *
 * <p>Surfaces within {@link #NEAR} of each other count as one, so water at
 * 63.895 beside a shore block topped at 64 is one surface.
 */
public final class Shelter {
    /** Surfaces closer than this count as one. */
    private static final float NEAR = 0.3F;
    /** The largest rise or drop water runs over. Beyond it lies a wall or a ledge, not ground. */
    private static final float STEP = 1.05F;
    /** The share of rain each column further in under a roof still gets. */
    private static final float BLOW_IN = 0.5F;
    /** How many columns in under a roof rain still blows. */
    private static final int BLOW_IN_REACH = 4;
    /** The four sides of a column, as x and z offsets. */
    private static final int[] SIDE_X = {1, -1, 0, 0};
    private static final int[] SIDE_Z = {0, 0, 1, -1};

    private final int size;
    private final float[] open;
    private final float[] covered;
    /** The y each blocker stands at, NaN for none. */
    private final float[] blocker;
    /** The rain that reaches each covered floor, worked out by solve. */
    private final float[] reach;

    public Shelter(int size) {
        this.size = size;
        open = new float[size * size];
        covered = new float[size * size];
        blocker = new float[size * size];
        reach = new float[size * size];
        // NaN marks a column with no such surface.
        Arrays.fill(open, Float.NaN);
        Arrays.fill(covered, Float.NaN);
        Arrays.fill(blocker, Float.NaN);
    }

    public int size() {
        return size;
    }

    /** The column's open surface, where rain falls. */
    public void setOpen(int gx, int gz, float height) {
        open[gx + gz * size] = height;
    }

    /** The column's floor under a roof. A later call replaces the earlier floor. */
    public void setCovered(int gx, int gz, float height) {
        covered[gx + gz * size] = height;
    }

    /** A block without a flat top at y, standing on the ground: water does not run past it. */
    public void setBlocker(int gx, int gz, int y) {
        blocker[gx + gz * size] = y;
    }

    /** The column's open surface, or NaN. */
    public float open(int gx, int gz) {
        return open[gx + gz * size];
    }

    /** The column's covered floor, or NaN. */
    public float covered(int gx, int gz) {
        return covered[gx + gz * size];
    }

    /**
     * Works out how far rain blows in under roofs. A covered floor beside an
     * open surface at about its height gets half the rain, and each column
     * further in along floors at about the same height half of that again, up
     * to four columns: an overhang six deep gets 0.5, 0.25, 0.125, 0.0625, 0
     * and 0. Floors join only across sides, so a wall corner lets no rain
     * through diagonally.
     */
    public void solve() {
        // steps counts the columns in from the opening: 1 beside it, 0 for a floor rain never reaches.
        int[] steps = new int[size * size];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int gz = 0; gz < size; gz++) {
            for (int gx = 0; gx < size; gx++) {
                int i = gx + gz * size;
                for (int s = 0; s < 4 && !Float.isNaN(covered[i]); s++) {
                    int nx = gx + SIDE_X[s];
                    int nz = gz + SIDE_Z[s];
                    if (nx >= 0 && nz >= 0 && nx < size && nz < size && near(open[nx + nz * size], covered[i])) {
                        steps[i] = 1;
                        queue.add(i);
                        break;
                    }
                }
            }
        }
        // Breadth first, so each floor keeps its fewest steps in.
        while (!queue.isEmpty()) {
            int i = queue.poll();
            if (steps[i] >= BLOW_IN_REACH) {
                continue;
            }
            for (int s = 0; s < 4; s++) {
                int nx = i % size + SIDE_X[s];
                int nz = i / size + SIDE_Z[s];
                if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                    continue;
                }
                int n = nx + nz * size;
                if (steps[n] == 0 && near(covered[n], covered[i])) {
                    steps[n] = steps[i] + 1;
                    queue.add(n);
                }
            }
        }
        for (int i = 0; i < reach.length; i++) {
            reach[i] = steps[i] == 0 ? 0 : (float) Math.pow(BLOW_IN, steps[i]);
        }
    }

    /**
     * The exposure, 0..1, at corner (x, z) for the surface at height: the
     * average over the columns around it with a surface at about that height,
     * an open one counting 1 and a covered one what blows in. Open ground whose
     * four columns are all open gets 1; where two of them are floors just under
     * a roof it gets (1 + 1 + 0.5 + 0.5) / 4 = 0.75. Columns with no surface
     * near height, such as walls, do not count.
     */
    public float corner(int x, int z, float height) {
        float sum = 0;
        int count = 0;
        for (int gz = Math.max(0, z - 1); gz <= Math.min(size - 1, z); gz++) {
            for (int gx = Math.max(0, x - 1); gx <= Math.min(size - 1, x); gx++) {
                int i = gx + gz * size;
                if (near(open[i], height)) {
                    sum += 1;
                    count++;
                } else if (near(covered[i], height)) {
                    sum += reach[i];
                    count++;
                }
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /** How much water reaches the column's covered floor from the open surfaces beside it; 0 for none. */
    public float spill(int gx, int gz) {
        return reach[gx + gz * size];
    }

    /**
     * How much water gathers at corner (x, z), 0..1: 0.5 plus half the mean
     * rise of the surfaces around it above height. Walls and ledges more than
     * a step off do not count. A corner of a hollow one block deep, with three
     * columns a block higher, gets 0.5 + 0.75 / 2 = 0.875; the same corner of
     * a rise gets 0.125, and the flat 0.5.
     */
    public float pooling(int x, int z, float height) {
        float rise = 0;
        int count = 0;
        for (int gz = Math.max(0, z - 1); gz <= Math.min(size - 1, z); gz++) {
            for (int gx = Math.max(0, x - 1); gx <= Math.min(size - 1, x); gx++) {
                float ground = ground(gx + gz * size, height);
                if (!Float.isNaN(ground)) {
                    rise += ground - height;
                    count++;
                }
            }
        }
        return count == 0 ? 0.5F : Math.max(0, Math.min(1, 0.5F + rise / count / 2));
    }

    /**
     * How much water runs across corner (x, z), 0..1: 0.5 on the flat plus
     * half the height spanned by the surfaces around it within a step. Slabs
     * rising half a block a column give 0.75, a full step 1. A blocker standing
     * in the way of the surface, from just below its foot up to its top, stops
     * the run and leaves the flat 0.5.
     */
    public float flow(int x, int z, float height) {
        float lo = height;
        float hi = height;
        for (int gz = Math.max(0, z - 1); gz <= Math.min(size - 1, z); gz++) {
            for (int gx = Math.max(0, x - 1); gx <= Math.min(size - 1, x); gx++) {
                int i = gx + gz * size;
                // Stairs at y 64 stop water at heights 63.7 up to 65.
                if (height >= blocker[i] - NEAR && height < blocker[i] + 1) {
                    return 0.5F;
                }
                float ground = ground(i, height);
                if (!Float.isNaN(ground)) {
                    lo = Math.min(lo, ground);
                    hi = Math.max(hi, ground);
                }
            }
        }
        return Math.min(1, 0.5F + (hi - lo) / 2);
    }

    /** The column's surface nearest height if it lies within a step of it, else NaN. */
    private float ground(int i, float height) {
        float o = open[i];
        float c = covered[i];
        // NaN compares false, so a missing surface never wins over a present one.
        float nearest = Float.isNaN(c) || Math.abs(o - height) <= Math.abs(c - height) ? o : c;
        return Math.abs(nearest - height) <= STEP ? nearest : Float.NaN;
    }

    private static boolean near(float a, float b) {
        return Math.abs(a - b) <= NEAR;
    }
}
