// Stand-in for the game's Entity (the game cannot be had here): only what Squall calls.
package net.minecraft.world.entity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in the world: its feet at (x, y, z), a box of its width and height around them, and a
 * velocity in blocks per tick that {@link #tick()} applies.
 */
public class Entity {
    /** How close the feet must be to a top to stand on it. */
    private static final double REST = 0.01;

    protected final ClientLevel level;
    private final float width;
    private final float height;
    private double x;
    private double y;
    private double z;
    private double vx;
    private double vy;
    private double vz;
    private boolean removed;
    private boolean spectator;

    public Entity(ClientLevel level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The velocity, blocks per tick. */
    public void setDeltaMovement(double x, double y, double z) {
        this.vx = x;
        this.vy = y;
        this.vz = z;
    }

    /** The block holding the feet. */
    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getBbWidth() {
        return width;
    }

    /** A width of 0.6 and height of 1.8 at (0, 64, 0) gives x -0.3..0.3, y 64..65.8. */
    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /** Whether the feet rest on the top of something to bump into, under the entity's middle. */
    public boolean onGround() {
        double top = topUnder(BlockPos.containing(x, y - REST, z));
        return Math.abs(top - y) < REST;
    }

    /** Whether the feet are below the surface of water: in a still water block at y 62, feet under 62.89. */
    public boolean isInWater() {
        BlockPos feet = blockPosition();
        FluidState fluid = level.getFluidState(feet);
        return fluid.is(FluidTags.WATER) && y < feet.getY() + fluid.getHeight(level, feet);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Takes the entity out; the level drops it on its next tick. */
    public void discard() {
        removed = true;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /**
     * Moves by the velocity. Falling feet stop on the first top they pass: feet going from 65.2 to
     * 64.8 over a full block at y 64 land at 65 and stop falling.
     */
    public void tick() {
        double fromY = y;
        setPos(x + vx, y + vy, z + vz);
        if (vy >= 0) {
            return;
        }
        for (int by = (int) Math.floor(fromY); by >= (int) Math.floor(y) - 1; by--) {
            double top = topUnder(BlockPos.containing(x, by, z));
            if (top <= fromY && top > y) {
                y = top;
                vy = 0;
                return;
            }
        }
    }

    /** The highest top of the block's collision boxes under the entity's middle, or NaN if none. */
    private double topUnder(BlockPos pos) {
        double top = Double.NaN;
        double inX = x - pos.getX();
        double inZ = z - pos.getZ();
        for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
            if (inX >= box.minX && inX <= box.maxX && inZ >= box.minZ && inZ <= box.maxZ
                    && (Double.isNaN(top) || pos.getY() + box.maxY > top)) {
                top = pos.getY() + box.maxY;
            }
        }
        return top;
    }
}
