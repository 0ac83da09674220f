package dev.squall.client;

import dev.squall.core.Storm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Measures how sheltered the player is from the weather, how much open sky is nearby, and what
 * the rain around them is landing on. All readings are eased so they change smoothly.
 */
public final class Surroundings {
    /**
     * Columns checked for cover overhead: the player's own and eight more two blocks away. Roof
     * and leaves are shares of these nine, so each step is 1/9.
     */
    private static final int[][] SPOTS = {
        {0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}, {2, -2}, {-2, 2}
    };

    /** The eight horizontal directions, for finding walls. */
    private static final int[][] SIDES = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, -1}, {1, -1}, {-1, 1}
    };

    /** How far up to look for a roof. */
    private static final int ROOF_REACH = 14;
    /** How far out to look for a wall. */
    private static final int WALL_REACH = 5;

    /** How fast the readings settle. */
    private static final float EASE = 0.12F;

    /**
     * Rings of sample points around the player at growing distances, used to find what the rain
     * is landing on. The nearer rings weigh more.
     */
    private static final int[] RINGS = {3, 6, 10, 15};
    private static final float[] RING_WEIGHT = {1.00F, 0.80F, 0.55F, 0.35F};
    /** Points tried per ring, spread around the compass. */
    private static final int RING_SPOTS = 12;

    /**
     * How far above or below the player's eye a surface may be for the rain landing on it to
     * count.
     */
    private static final int HEARD_HEIGHT = 20;

    /** Share of the columns around the player that have solid cover overhead. */
    public static float roof;
    /** Share of the columns around the player that have leaves overhead. */
    public static float leaves;
    /** Share of the directions around the player that have a wall close by. */
    public static float walls;

    /** How much of the rain falling around the player lands in water. */
    public static float water;
    /** ...or on leaves. */
    public static float foliage;
    /** ...or on a hard surface. */
    public static float hard;

    /** How much of the area close around the player is somewhere rain falls, by biome. */
    public static float rainy;

    /**
     * How much open sky is nearby: 1 in the open, falling towards 0 as the nearest open sky gets
     * farther away.
     */
    public static float open;

    /** Distance to open sky up to which the player still counts as fully in the open. */
    private static final float NEAR_SKY = 6F;

    /** Distance to open sky at which the player no longer counts as in the open at all. */
    private static final float FADED = 18F;

    private Surroundings() {}

    /**
     * Sets every reading to 0 at once, with no easing.
     */
    public static void reset() {
        roof = 0F;
        leaves = 0F;
        walls = 0F;
        water = 0F;
        foliage = 0F;
        hard = 0F;
        rainy = 0F;
        open = 0F;
    }

    /** Roof and walls together; close to 1 when the player is enclosed. */
    public static float indoor() {
        // A product, so both are needed: full roof with no walls reads 0.
        return roof * walls;
    }

    /** Whether rain would land at {@code pos}, judged by the biome there. */
    public static boolean rainFalls(ClientLevel level, BlockPos pos) {
        Biome biome = level.getBiome(pos).value();
        // Below 0.15 base temperature the game snows rather than rains, so such biomes count as
        // dry.
        return biome.hasPrecipitation() && biome.getBaseTemperature() >= 0.15F;
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            reset();
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        BlockPos head = BlockPos.containing(eye);
        int roofs = 0;
        int leafs = 0;
        // One cursor is shared by every helper and reset on each use, so a position read from it
        // is only good until the next call.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int[] spot : SPOTS) {
            // Cover is searched from one block above the head, so the head block itself never
            // counts.
            switch (cover(level, cursor, head.getX() + spot[0], head.getY(), head.getZ() + spot[1])) {
                case 1 -> roofs++;
                case 2 -> leafs++;
                default -> { }
            }
        }

        // Diagonal steps move one block on both axes, so the diagonal reach is about 7 blocks.
        int closed = 0;
        for (int[] side : SIDES) {
            for (int step = 1; step <= WALL_REACH; step++) {
                cursor.set(head.getX() + side[0] * step, head.getY(), head.getZ() + side[1] * step);
                BlockState block = level.getBlockState(cursor);
                if (!block.isAir() && !block.getCollisionShape(level, cursor).isEmpty()
                        && !block.is(BlockTags.LEAVES)) {
                    closed++;
                    break;
                }
            }
        }
        roof = Storm.ease(roof, (float) roofs / SPOTS.length, EASE);
        leaves = Storm.ease(leaves, (float) leafs / SPOTS.length, EASE);
        walls = Storm.ease(walls, (float) closed / SIDES.length, EASE);

        // The player's own column counts double towards how rainy it is.
        float clearSky = Float.MAX_VALUE;
        // The head column starts at weight 2 out of 2, so rainy is a share of 26 spots: these 2
        // plus 12 points on each of the two nearest rings.
        float totalWeight = 2F * (rainFalls(level, head) ? 1F : 0F);
        float totalSpots = 2F;
        for (int[] spot : SPOTS) {
            // Offsets are doubled here, so these columns lie up to 4 blocks out on each axis.
            int x = head.getX() + spot[0] * 2;
            int z = head.getZ() + spot[1] * 2;
            int rim = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            // Horizontal distance to the column; {2, 2} gives sqrt(8) * 2, about 5.66.
            float distance = (float) Math.sqrt(spot[0] * spot[0] + spot[1] * spot[1]) * 2F;
            // Sky distance is how far the column's top stands above the head, or 0 if lower, plus
            // half the horizontal distance. A top 3 blocks up and 4 out gives 3 + 2 = 5. The {0,
            // 0} spot keeps this from staying at MAX_VALUE.
            clearSky = Math.min(clearSky, Math.max(0, rim - head.getY()) + distance * 0.5F);
        }

        float[] surfaces = new float[4];
        float total = 0F;
        for (int r = 0; r < RINGS.length; r++) {
            for (int i = 0; i < RING_SPOTS; i++) {
                // Every other ring is turned by half a step so the points don't line up.
                double angle = (i + 0.5D * (r & 1)) * Math.PI * 2D / RING_SPOTS;
                int x = head.getX() + (int) Math.round(Math.cos(angle) * RINGS[r]);
                int z = head.getZ() + (int) Math.round(Math.sin(angle) * RINGS[r]);
                // surface() returns 0 to 3, indexing surfaces. Misses land in surfaces[0] but still
                // add to total, so water, foliage and hard sum to at most 1.
                surfaces[surface(level, cursor, x, z, head.getY())] += RING_WEIGHT[r];
                total += RING_WEIGHT[r];
                // Only the two nearest rings count towards open sky and rain around the player.
                if (r < 2) {
                    int rim = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                    clearSky = Math.min(clearSky, Math.max(0, rim - head.getY()) + RINGS[r] * 0.5F);
                    // The ring point is tested at head height. cursor.set returns the cursor
                    // itself.
                    totalWeight += rainFalls(level, cursor.set(x, head.getY(), z)) ? 1F : 0F;
                    totalSpots++;
                }
            }
        }
        // total is 12 * (1 + 0.8 + 0.55 + 0.35) = 32.4, never zero.
        water = Storm.ease(water, surfaces[1] / total, EASE);
        foliage = Storm.ease(foliage, surfaces[2] / total, EASE);
        hard = Storm.ease(hard, surfaces[3] / total, EASE);
        rainy = Storm.ease(rainy, totalWeight / totalSpots, EASE);

        // Smoothstep from fully open at NEAR_SKY down to closed at FADED.
        float t = Math.max(0F, Math.min(1F, (clearSky - NEAR_SKY) / (FADED - NEAR_SKY)));
        open = Storm.ease(open, 1F - t * t * (3F - 2F * t), EASE);
    }

    /** What the rain landing at this column is hitting: 1 water, 2 leaves, 3 hard surface, 0 anything else. */
    private static int surface(ClientLevel level, BlockPos.MutableBlockPos cursor, int x, int z, int eye) {
        // The heightmap gives the first free height, so subtracting 1 lands on the top block
        // itself.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        // Surfaces far above or below the player don't count.
        if (Math.abs(ground - eye) > HEARD_HEIGHT) return 0;
        cursor.set(x, ground, z);
        // Only surfaces where rain actually falls.
        if (!rainFalls(level, cursor)) return 0;
        BlockState block = level.getBlockState(cursor);
        // Checked through the fluid state, so waterlogged blocks count as water before the leaves
        // test.
        if (block.getFluidState().is(FluidTags.WATER)) return 1;
        if (block.is(BlockTags.LEAVES)) return 2;
        // Anything outside these two tags counts as 0, not hard.
        if (block.is(BlockTags.MINEABLE_WITH_PICKAXE) || block.is(BlockTags.MINEABLE_WITH_AXE)) return 3;
        return 0;
    }

    /**
     * Looks up to {@link #ROOF_REACH} blocks above the column at {@code x,z}: 2 if the first
     * cover is leaves, 1 if it is anything else solid or fluid, 0 if the sky is clear.
     */
    private static int cover(ClientLevel level, BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        for (int rise = 1; rise <= ROOF_REACH; rise++) {
            cursor.set(x, y + rise, z);
            BlockState block = level.getBlockState(cursor);
            if (block.isAir()) continue;
            // Leaves first: they have a collision shape, so the test below would answer yes.
            if (block.is(BlockTags.LEAVES)) return 2;
            // Fluid counts as cover too, so water overhead reads as roof.
            if (!block.getCollisionShape(level, cursor).isEmpty() || !block.getFluidState().isEmpty()) return 1;
        }
        return 0;
    }
}
