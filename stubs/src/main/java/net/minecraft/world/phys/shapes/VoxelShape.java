// Stand-in for the game's VoxelShape (the game cannot be had here): only what Squall calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** A block's shape: a list of boxes in block units (a full block is 0..1 on each axis). */
public class VoxelShape {
    /** How near a box side must come to a face to touch it. */
    private static final double TOUCH = 1.0e-7;

    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The highest reach on an axis: a bottom slab gives 0.5 on Y. An empty shape gives -infinity. */
    public double max(Direction.Axis axis) {
        double most = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            most = Math.max(most, high(box, axis));
        }
        return most;
    }

    /** The smallest box holding every box; only for a shape with boxes. */
    public AABB bounds() {
        AABB first = boxes.get(0);
        double x0 = first.minX, y0 = first.minY, z0 = first.minZ;
        double x1 = first.maxX, y1 = first.maxY, z1 = first.maxZ;
        for (AABB box : boxes) {
            x0 = Math.min(x0, box.minX);
            y0 = Math.min(y0, box.minY);
            z0 = Math.min(z0, box.minZ);
            x1 = Math.max(x1, box.maxX);
            y1 = Math.max(y1, box.maxY);
            z1 = Math.max(z1, box.maxZ);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /**
     * The part of the shape on one face: the boxes that reach that face, stretched through the
     * whole cell along the face's axis, so only their outline on the face is left. A bottom slab's
     * NORTH face is x 0..1, y 0..0.5 (z 0..1); its UP face is empty, as the slab stops at 0.5.
     */
    public VoxelShape getFaceShape(Direction side) {
        Direction.Axis axis = side.getAxis();
        boolean high = side.getStepX() + side.getStepY() + side.getStepZ() > 0;
        List<AABB> face = new ArrayList<>();
        for (AABB box : boxes) {
            boolean touches = high
                    ? high(box, axis) >= 1 - TOUCH && low(box, axis) < 1
                    : low(box, axis) <= TOUCH && high(box, axis) > 0;
            if (touches) {
                face.add(new AABB(
                        axis == Direction.Axis.X ? 0 : box.minX,
                        axis == Direction.Axis.Y ? 0 : box.minY,
                        axis == Direction.Axis.Z ? 0 : box.minZ,
                        axis == Direction.Axis.X ? 1 : box.maxX,
                        axis == Direction.Axis.Y ? 1 : box.maxY,
                        axis == Direction.Axis.Z ? 1 : box.maxZ));
            }
        }
        return new VoxelShape(face);
    }

    static double low(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.minX;
            case Y -> box.minY;
            case Z -> box.minZ;
        };
    }

    static double high(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> box.maxX;
            case Y -> box.maxY;
            case Z -> box.maxZ;
        };
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
