// Stand-in for the game's Shapes (the game cannot be had here): only what Squall calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

/** Makes and compares shapes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    /** One box, in block units. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    /** The full block, 0..1 on each axis. */
    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /**
     * Whether some part of space passes the test: the boxes' coordinates cut space into a grid of
     * cells, each cell is wholly inside or outside each shape, and the test runs on each cell's
     * centre. With ONLY_FIRST, a 0.48..0.5 slice against a bottom slab is false (covered), and
     * against a stair, whose upper half covers only half the top, it is true.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        double[] xs = cuts(first, second, 0);
        double[] ys = cuts(first, second, 1);
        double[] zs = cuts(first, second, 2);
        for (int i = 0; i + 1 < xs.length; i++) {
            double x = (xs[i] + xs[i + 1]) / 2;
            for (int j = 0; j + 1 < ys.length; j++) {
                double y = (ys[j] + ys[j + 1]) / 2;
                for (int k = 0; k + 1 < zs.length; k++) {
                    double z = (zs[k] + zs[k + 1]) / 2;
                    if (op.apply(holds(first, x, y, z), holds(second, x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Every box side of both shapes on one axis (0 x, 1 y, 2 z), sorted, each once. */
    private static double[] cuts(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> cuts = new TreeSet<>();
        for (VoxelShape shape : new VoxelShape[] {a, b}) {
            for (AABB box : shape.toAabbs()) {
                cuts.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                cuts.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return cuts.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean holds(VoxelShape shape, double x, double y, double z) {
        for (AABB box : shape.toAabbs()) {
            if (x > box.minX && x < box.maxX && y > box.minY && y < box.maxY
                    && z > box.minZ && z < box.maxZ) {
                return true;
            }
        }
        return false;
    }
}
