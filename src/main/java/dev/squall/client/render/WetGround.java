package dev.squall.client.render;

import dev.squall.client.Compat;
import dev.squall.client.Dew;
import dev.squall.client.SquallClient;
import dev.squall.client.StormState;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;
import dev.squall.core.Quality;
import dev.squall.core.Shelter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the mesh that lays rain, snow and dew over the ground, walls, leaves
 * and grass around the player, and the block map the sky shader reads for
 * reflections. Both are built a little each frame under a time budget.
 */
public final class WetGround {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");

    private static final float LIFT = 0.012F;
    /** Where the surface of water sits, as an offset down from the top of its block. */
    private static final float WATER_SURFACE = -0.105F;
    /** How far a column's scan walks down through blocks that stand over the ground. */
    private static final int SHELTER_DEPTH = 12;
    /** How far below a column's top the scan looks for a floor under a roof. */
    private static final int FLOOR_DEPTH = 32;
    /** The thickest roof whose floor still counts as covered ground. */
    private static final int ROOF_THICKNESS = 4;
    /** The thickest roof the scan walks through before giving up on a floor. */
    private static final int THICKEST_ROOF = 12;
    /** How many steps a floor under a thick roof may spread from known ground. */
    private static final int UNDER_THICK_REACH = 10;
    /** How far out from the player walls are wetted. */
    private static final int WALL_RADIUS = 32;
    /** How far below the player a wall may stand and still be wetted. */
    private static final int WALL_BELOW = 16;
    /** How far above the player a wall may stand and still be wetted. */
    private static final int WALL_ABOVE = 24;
    /** How far out from the player leaves are wetted. */
    private static final int LEAF_RADIUS = 28;
    /** How deep into a canopy the soaking runs, down from its exposed top. */
    private static final int LEAF_DEPTH = 5;
    /** How far out from the player grass is wetted. */
    private static final int GRASS_RADIUS = 22;
    /** Every face a block offers, in order of Direction.get3DDataValue. */
    private static final Direction[] FACES = Direction.values();
    /** The rain a wall face gets from driven rain where the sky is beside it. */
    private static final float WALL_DRIVEN = 0.45F;
    private static final Direction[] SIDES =
            { Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH };

    /** A block whose collision footprint covers less than this of its column counts as small. */
    private static final double SMALL_FOOTPRINT = 0.35;
    /** How long water kept on a surface takes to drain away. */
    private static final float COVERED_DRY_SECONDS = 600.0F;
    private static final float BIAS_RANGE = 0.6F;

    /** How much water each tracked surface still holds, keyed by its position and height. */
    private static Map<Long, Float> keep = new HashMap<>();

    /** How old the mesh may grow before it is rebuilt. */
    private static final double REBUILD_SECONDS = 2.0;

    /** The time a frame may spend on the mesh build. */
    public static final long BUILD_BUDGET_NANOS = 2_000_000L;

    /** How far the block map spans out from its anchor on x and z. */
    public static final int MAP_REACH = WALL_RADIUS;
    /** The block map's width in blocks on x and z. */
    public static final int MAP_SIZE = 64;
    /** The block map starts this far below its anchor. */
    public static final int MAP_BELOW = 8;
    /** The block map's height in blocks. */
    public static final int MAP_LAYERS = MAP_SIZE / 2;

    private static GpuMesh mesh;
    private static int quads;
    /** The packed block map: colour and light of each cell. */
    private static int[] map;
    /** The block state behind each map cell. */
    private static BlockState[] mapStates;
    /** The packed shape behind each map cell. */
    private static int[] mapShapes;
    /** The 4-by-4-by-4 occupancy of cells whose shape is made of several boxes. */
    private static long[] mapMasks;
    /** The anchor the map was built around. */
    private static int mapAnchorX;
    private static int mapAnchorY;
    private static int mapAnchorZ;
    /** Counts each finished map. */
    private static int mapGeneration;
    /** The level and edit generation the map was built for. */
    private static ClientLevel mapFor;
    private static int mapEdits;
    /** Runs when a built map is dropped. */
    private static Runnable mapRelease;

    /** The build cost adding up since resetTimes. */
    private static int timedBuilds;
    private static long meshNanos, mapNanos, uploadNanos, worstBuildNanos, worstMapNanos;

    /**
     * The centre of the current build. These change only in startBuild, and a build starts only
     * when none is running, so they hold still from start to finish. Every vertex is written
     * relative to them.
     */
    private static int anchorX, anchorY, anchorZ;
    private static int meshX, meshY, meshZ;
    private static int meshRadius;
    private static ClientLevel meshFor;
    /** What the last build was started for. */
    private static int builtRadius;
    private static int builtEdits;
    private static int builtParts;
    /**
     * Far in the past, so the first prepare builds at once.
     */
    private static double builtAt = -1.0E9;
    private static ClientLevel builtFor;

    private static int draws;
    /**
     * Set only by fail and never cleared, so active stays false from then on.
     */
    private static boolean broken;

    private WetGround() {
    }

    public static int draws() {
        return draws;
    }

    public static boolean broken() {
        return broken;
    }

    public static int quads() {
        return quads;
    }

    /** The packed block map for the sky shader's texture upload. */
    public static int[] map() {
        return map;
    }

    /** The block state behind each map cell. */
    public static BlockState[] mapStates() {
        return mapStates;
    }

    /** Each map cell's packed shape: zero for a full or empty cell. */
    public static int[] mapShapes() {
        return mapShapes;
    }

    /** The occupancy masks of map cells made of several boxes. */
    public static long[] mapMasks() {
        return mapMasks;
    }

    /** The world position of a map cell. */
    public static BlockPos mapPos(int vx, int vy, int vz) {
        return new BlockPos(mapAnchorX - MAP_REACH + vx,
                mapAnchorY - MAP_BELOW + vy,
                mapAnchorZ - MAP_REACH + vz);
    }

    /** Clears the build-cost tally. */
    public static void resetTimes() {
        timedBuilds = 0;
        meshNanos = mapNanos = uploadNanos = worstBuildNanos = worstMapNanos = 0;
    }

    /** Books the cost of a map upload. */
    public static void timeUpload(long nanos) {
        uploadNanos += nanos;
        worstMapNanos = Math.max(worstMapNanos, nanos);
    }

    /** Where the build cost stands, for the log. */
    public static String times() {
        // At least 1, so with no builds yet the averages read zero.
        int n = Math.max(1, timedBuilds);
        return String.format(Locale.ROOT,
                "%d rebuilds: mesh %.1f ms, map %.1f ms, upload %.1f ms each in all; worst frame of mesh %.1f ms, of map and upload %.1f ms",
                timedBuilds, meshNanos / 1e6 / n, mapNanos / 1e6 / n, uploadNanos / 1e6 / n, worstBuildNanos / 1e6,
                worstMapNanos / 1e6);
    }

    public static int mapGeneration() {
        return mapGeneration;
    }

    /** Whether the ground pass should run at all this frame. */
    public static boolean active() {
        return SkyPainter.active() && ground() && !broken;
    }

    /** Whether wet ground is on and there is rain, puddles, snow or dew to show. */
    public static boolean ground() {
        return SquallClient.config().wetGround()
                && (StormState.wetness > 0.005F || StormState.puddles > 0.002F
                        || snow() > 0.005F || Dew.amount() > 0.005F);
    }

    /** How much snow covers the ground: the weather's snow when snow cover is on, zero otherwise. */
    public static float snow() {
        return SquallClient.config().snowCover() ? StormState.snow : 0.0F;
    }

    /**
     * Builds the mesh for this frame if anything changed, and says whether there
     * is one to draw. The build is spread over frames under a time budget.
     */
    public static boolean prepare() {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.level == null || mc.player == null) {
            return false;
        }
        try {
            long start = System.nanoTime();

            /* a build for another level, or one that has run too long, is dropped */
            if (building != null && (building.level != mc.level
                    || StormState.time - builtAt > REBUILD_SECONDS * 2 || StormState.time < builtAt)) {
                building = null;
            }
            BlockPos at = mc.player.blockPosition();
            // The player has moved once they are more than two blocks off on x or z, or more than
            // eight on y.
            boolean moved = Math.abs(at.getX() - anchorX) > 2
                    || Math.abs(at.getZ() - anchorZ) > 2
                    || Math.abs(at.getY() - anchorY) > WALL_BELOW / 2;
            boolean fresh = mc.level != meshFor;
            // Only one build runs at a time. A new one starts on a change of level, position,
            // radius, edits or parts, or once the mesh is two seconds old or the clock has gone
            // back.
            if (building == null && (fresh || moved || builtRadius != radius()
                    || Edits.generation() != builtEdits || parts() != builtParts
                    || StormState.time - builtAt > REBUILD_SECONDS || StormState.time < builtAt)) {
                // In a new level the old mesh is retired now rather than shown until the new one
                // is ready.
                if (fresh && mesh != null) {
                    RainPainter.retireLater(mesh);
                    mesh = null;
                }
                startBuild(mc.level, at);
                // Counts builds started, not finished.
                timedBuilds++;
            }
            /* in a new level there is no old mesh to show, so the build runs to the end */
            if (building != null) {
                continueBuild(fresh ? Long.MAX_VALUE
                        : start + BUILD_BUDGET_NANOS);
                long took = System.nanoTime() - start;
                meshNanos += took;
                worstBuildNanos = Math.max(worstBuildNanos, took);
            }
            // False until the first build finishes, and whenever a finished build had nothing to
            // draw.
            return mesh != null && quads > 0;
        } catch (RuntimeException e) {
            fail("building the wet ground failed", e);
            return false;
        }
    }

    /** The parts the mesh draws, so a toggle change reads as a change. */
    private static int parts() {
        SquallConfig config = SquallClient.config();
        // One bit per part: walls 1, leaves 2, snow 4, dew 8.
        return (config.wetWalls() ? 1 : 0)
                | (config.wetLeaves() ? 2 : 0)
                | (snow() > 0 ? 4 : 0)
                | (Dew.amount() > 0 ? 8 : 0);
    }

    public static GpuMesh mesh() {
        return mesh;
    }

    /** The model-view matrix that puts the mesh's origin at its anchor. */
    public static Matrix4f modelView(Matrix4f base, double camX, double camY, double camZ) {
        return new Matrix4f(base).translate(
                (float) (meshX - camX), (float) (meshY - camY), (float) (meshZ - camZ));
    }

    public static Quality quality() {
        return Quality.of(SquallClient.config().quality());
    }

    public static int radius() {
        return quality().radius;
    }

    /** The quality's steps, the refine and map steps, and the mesh's radius, for the shader. */
    public static Vector3f shape() {
        Quality q = quality();
        // The second value is refine plus eight times mapSteps, so refine 3 with mapSteps 2 gives
        // 19. A refine of 8 or more would run into the map steps.
        return new Vector3f(q.steps, q.refine + 8 * q.mapSteps, meshRadius);
    }

    /** Wetness, the puddle threshold, the time and the rain, in one upload. */
    public static Vector4f params() {
        // The time wraps every hour. Near 3600 a float still resolves about a quarter of a
        // millisecond.
        return new Vector4f(
                StormState.wetness,
                Puddles.threshold(StormState.puddles, SquallClient.config().puddles()),
                (float) (StormState.time % 3600.0),
                StormState.rain);
    }

    /** The horizon, zenith, sun and screen size and the puddle thresholds, packed for the sky pass. */
    public static Matrix4f sky(int width, int height) {
        float[] horizon = Haze.tint();
        float[] hollows = Puddles.hollowThresholds(StormState.puddles, SquallClient.config().puddles());

        float[] zenith = new float[] {horizon[0] * 0.92F, horizon[1] * 0.92F, horizon[2] * 0.95F};
        float clear = clearSky();
        if (clear > 0) {
            /* blend toward clear-weather sky colours, warmer with the sun low */
            float day = Mth.clamp(0.12F + StormState.sunHeight * 2.2F, 0.05F, 1.0F);
            float low = Math.max(0.0F, 1.0F - Math.abs(StormState.sunHeight) * 5.0F);
            float glow = Math.min(1.0F, day + 0.45F * low);
            // With the sun at the horizon: day 0.12, glow 0.57, clear horizon about (0.57, 0.35,
            // 0.20). With sunHeight 0.4: day 1, horizon (0.66, 0.78, 0.95).
            float[] clearHorizon = new float[] {
                (0.66F + 0.34F * low) * glow,
                (0.78F - 0.16F * low) * glow,
                (0.95F - 0.60F * low) * glow
            };
            float[] clearZenith = new float[] {
                (0.30F + 0.10F * low) * day, 0.50F * day, (0.92F - 0.10F * low) * day
            };
            for (int i = 0; i < 3; i++) {
                horizon[i] += (clearHorizon[i] - horizon[i]) * clear;
                zenith[i] += (clearZenith[i] - zenith[i]) * clear;
            }
        }
        float fog = 0.0F;
        Minecraft minecraft = Minecraft.getInstance();
        float[] haze = minecraft.player == null
                ? null : Compat.hazeSky(minecraft.player.getEyeY());
        // The haze gives colour in 0..2, the horizon blend in 3 and the zenith blend in 4. A
        // shorter array is ignored.
        if (haze != null && haze.length >= 5) {
            for (int i = 0; i < 3; i++) {
                horizon[i] += (haze[i] - horizon[i]) * haze[3];
                zenith[i] += (haze[i] - zenith[i]) * Math.max(haze[4], haze[3] * 0.85F);
            }
            fog = Math.max(haze[3], haze[4]);
        }
        float[] sun = StormState.sun;

        /* clear sky and fog packed into one value, its sign carrying which way the sun's y points */
        float clearCode = 1.0F + clear + 2.0F * Math.round(fog * 255.0F);
        // JOML takes these sixteen values column by column, so each line below is one column. The
        // first column's last value doubles the dew code so the snow amount rides below it.
        return new Matrix4f(
                horizon[0], horizon[1], horizon[2], snow() + 2.0F * dewCode(),
                zenith[0], zenith[1], zenith[2], sun[0],
                width, height, SquallClient.config().strength() / 100.0F, 0.0F,
                hollows[0], hollows[1], hollows[2],
                (sun[1] >= 0 ? 1.0F : -1.0F) * clearCode);
    }

    /** Dew and its glitter packed into one float, six bits each. */
    private static float dewCode() {
        float dew = Math.max(0.0F, Math.min(1.0F, Dew.amount()));
        float glitter = Math.max(0.0F, Math.min(1.0F, Dew.glitter()));
        // Dew lands in 0..63 and glitter in steps of 64, up to 4095. Dew 0.5 with glitter 1 gives
        // 32 + 4032 = 4064.
        return Math.round(dew * 63.0F) + 64.0F * Math.round(glitter * 63.0F);
    }

    /** How clear the sky is, from the rain and the darkness. */
    public static float clearSky() {
        // Rain counts one and a half times, so rain of two thirds or more, or full darkness,
        // leaves no clear sky.
        return Math.max(0, 1 - Math.max(StormState.rain * 1.5F, StormState.darkness));
    }

    public static void drawn() {
        draws++;
    }

    /** Turns wet ground off for good after the first failure. */
    public static void fail(String why, Throwable error) {
        if (!broken) {
            broken = true;
            LOGGER.error("Squall turned off wet ground: {}", why, error);
        }
    }

    // builds

    /* Blocks whose shape has already thrown, so each is logged only once. */
    private static final Set<Block> badShapes = ConcurrentHashMap.newKeySet();
    private static Build building;

    private static void badShape(BlockState state, RuntimeException error) {
        if (badShapes.add(state.getBlock())) {
            LOGGER.warn("Squall skipped a block with a broken shape: {}", state, error);
        }
    }

    /** A mesh build in progress, kept across the frames it is spread over. */
    private static final class Build {
        final ClientLevel level;
        final float elapsed;
        final int radius;
        final int size;
        /** The grid cell under the player's column. */
        final int origin;
        final Shelter shelter;
        /** The columns that stand in open water. */
        final boolean[] water;
        /** The columns whose biome is cold enough for snow. */
        final boolean[] cold;
        /** The columns nothing wets. */
        final boolean[] dry;

        final boolean snowy;
        final boolean dewy;

        /** Each column's top, one above its highest block. */
        final int[] tops;
        /** Floors found under roofs too thick to count as covered. */
        final float[] underThick;

        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int row;
        int step;
        List<float[]> cells;
        final List<float[]> steps = new ArrayList<>();
        final List<float[]> risers = new ArrayList<>();

        Build(ClientLevel level, float elapsed, int radius) {
            this.level = level;
            this.elapsed = elapsed;
            this.radius = radius;
            // One ring more than the radius on each side. Radius 20 gives 43 columns with the
            // player's at 21, so cells up to the radius can read corners one column further out.
            size = radius * 2 + 3;
            origin = radius + 1;
            shelter = new Shelter(size);
            water = new boolean[size * size];
            cold = new boolean[size * size];
            dry = new boolean[size * size];
            snowy = WetGround.snow() > 0;
            dewy = Dew.amount() > 0;
            tops = new int[size * size];
            underThick = new float[size * size];
            // NaN marks a column with no floor kept under a thick roof.
            Arrays.fill(underThick, Float.NaN);
        }
    }

    /** Starts a fresh build around the player; the work runs across later frames. */
    private static void startBuild(ClientLevel level, BlockPos at) {
        // On the first build builtAt lies far back, so elapsed is clamped to the full ten seconds.
        double since = StormState.time - builtAt;
        if (level != builtFor) {
            keep = new HashMap<>();
        }

        /* the time since the last build drains the kept water, at most ten seconds' worth */
        float elapsed = (float) Math.max(0, Math.min(10, since));
        anchorX = at.getX();
        anchorY = at.getY();
        anchorZ = at.getZ();
        builtAt = StormState.time;
        builtEdits = Edits.generation();
        builtParts = parts();
        builtFor = level;
        builtRadius = radius();

        building = new Build(level, elapsed, builtRadius);
    }

    /**
     * Carries the build on until the deadline: first the column scan row by row,
     * then the joining of thick-roofed floors, the shelter solve, the cells and
     * finally the mesh. Returns whether the build finished.
     */
    private static boolean continueBuild(long until) {
        Build b = building;
        boolean worked = false;
        // Each pass does one unit, a whole row of columns or one later step, then checks the
        // deadline. So every call does at least one unit.
        do {
            /* after the scan, each later step runs in a frame of its own unless the build is unbounded */
            if (b.row >= b.size && worked && until != Long.MAX_VALUE) {
                return false;
            }
            worked = true;
            if (b.row < b.size) {
                for (int gx = 0; gx < b.size; gx++) {
                    scanColumn(b, gx, b.row);
                }
                b.row++;
            } else if (b.step == 0) {
                // The join runs before the solve so the floors it adds are part of what is solved.
                joinUnderThick(b.level, b.shelter, b.underThick, b.size, b.origin);
                b.step++;
            } else if (b.step == 1) {
                b.shelter.solve();
                b.step++;
            } else if (b.step == 2) {
                b.cells = buildCells(b);
                b.step++;
            } else {
                finishBuild(b);
                building = null;
                return true;
            }
        } while (System.nanoTime() <= until);
        return false;
    }

    private static void scanColumn(Build b, int gx, int gz) {
        ClientLevel level = b.level;
        BlockPos.MutableBlockPos pos = b.pos;
        int origin = b.origin;
        int x = anchorX + gx - origin;
        int z = anchorZ + gz - origin;
        // MOTION_BLOCKING gives one above the highest motion-blocking block, so y is that block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;

        /* a snow layer and powder snow sit above the heightmap's top */
        if (level.getBlockState(pos.set(x, y + 1, z)).is(Blocks.SNOW)) {
            y++;
        }
        // At most four blocks of powder snow are climbed.
        for (int up = 0; up < 4 && level.getBlockState(pos.set(x, y + 1, z)).is(Blocks.POWDER_SNOW); up++) {
            y++;
        }
        b.tops[gx + gz * b.size] = y + 1;

        pos.set(x, y, z);
        Biome biome = level.getBiome(pos).value();
        boolean falls = biome.hasPrecipitation();
        boolean frozen = falls && biome.getBaseTemperature() < 0.15F;
        b.cold[gx + gz * b.size] = frozen;
        // The && binds first. A column is dry without precipitation, or when it is frozen and
        // neither snow nor dew is showing.
        b.dry[gx + gz * b.size] = !falls || frozen && !b.snowy && !b.dewy;

        /* walk down through blocks that stand over the ground */
        BlockState state = level.getBlockState(pos);
        int down = 0;
        // After twelve steps the scan goes on with whatever block it has reached.
        while (down < SHELTER_DEPTH && standsOver(level, pos, state)) {
            state = level.getBlockState(pos.set(x, --y, z));
            down++;
        }
        // Only water with no fluid above is a surface, and it sits 0.105 below the top of its
        // block.
        if (state.getFluidState().is(FluidTags.WATER) && level.getFluidState(pos.above()).isEmpty()) {
            b.shelter.setOpen(gx, gz, y + 1 + WATER_SURFACE);
            b.water[gx + gz * b.size] = true;
            return;
        }
        // Other fluids, and water under more fluid, give the column no surface.
        if (!state.getFluidState().isEmpty()) {
            return;
        }

        float top = state.is(BlockTags.LEAVES) ? Float.NaN : flatTop(level, pos, state);
        if (!Float.isNaN(top)) {
            b.shelter.setOpen(gx, gz, y + top);
        } else if (!state.isAir() && !state.is(BlockTags.LEAVES)) {
            if (isGround(level, pos.below())) {
                b.shelter.setBlocker(gx, gz, y);
            }
            int dx = gx - origin;
            int dz = gz - origin;
            // Treads and risers are added only inside the radius and only where the column is
            // neither dry nor frozen.
            if (!b.dry[gx + gz * b.size] && !frozen && dx * dx + dz * dz <= b.radius * b.radius) {
                try {
                    addSteps(b.steps, b.risers, level, pos, state, x, y, z, false);
                } catch (RuntimeException e) {
                    badShape(state, e);
                }
            }
            pos.set(x, y, z);
        }

        /* look below for a floor under a roof */
        boolean gap = false;
        int roof = 0;
        // The ground block itself is not counted in roof. A roof four blocks thick, counting it,
        // brings roof to 3 and the floor counts as covered. Five blocks bring it to 4, and the
        // floor is kept for joinUnderThick. At thirteen the search gives up.
        for (int below = y - 1; below >= y - FLOOR_DEPTH; below--) {
            pos.set(x, below, z);
            state = level.getBlockState(pos);
            if (state.isAir() || state.is(BlockTags.LEAVES)
                    || state.getFluidState().isEmpty() && state.getCollisionShape(level, pos).isEmpty()
                    || standsOver(level, pos, state)) {
                gap = true;
                continue;
            }
            if (!state.getFluidState().isEmpty()) {
                break;
            }
            if (!gap) {
                if (++roof >= THICKEST_ROOF) {
                    break;
                }
                continue;
            }
            float floorTop = flatTop(level, pos, state);
            BlockState above = level.getBlockState(pos.set(x, below + 1, z));
            // A floor needs a flat top and room above it: no collision or a block that stands over
            // it, and no fluid.
            if (!Float.isNaN(floorTop)
                    && (above.getCollisionShape(level, pos).isEmpty() || standsOver(level, pos, above))
                    && above.getFluidState().isEmpty()) {
                if (roof < ROOF_THICKNESS) {
                    b.shelter.setCovered(gx, gz, below + floorTop);
                } else {
                    /* kept for joinUnderThick */
                    b.underThick[gx + gz * b.size] = below + floorTop;
                }
            }
            // Only the first floor under the roof is tried.
            break;
        }
    }

    /** The open and covered ground cells inside the radius. */
    private static List<float[]> buildCells(Build b) {
        Shelter shelter = b.shelter;
        int size = b.size;
        int origin = b.origin;
        float elapsed = b.elapsed;
        int radius = b.radius;
        boolean[] water = b.water;
        boolean[] cold = b.cold;
        float[][] held = remember(shelter, size, origin, elapsed);

        List<float[]> cells = new ArrayList<>();
        for (int gz = 1; gz < size - 1; gz++) {
            for (int gx = 1; gx < size - 1; gx++) {
                int dx = gx - origin;
                int dz = gz - origin;
                if (dx * dx + dz * dz <= radius * radius) {
                    int i = gx + gz * size;
                    if (!b.dry[i]) {
                        boolean frozen = cold[i];
                        /* open water gets no open cell */
                        if (!water[i]) {
                            addCell(cells, shelter, held, gx, gz, shelter.open(gx, gz), true, frozen, origin);
                        }
                        addCell(cells, shelter, held, gx, gz, shelter.covered(gx, gz), false, frozen, origin);
                    }
                }
            }
        }
        return cells;
    }

    /** Builds walls, leaves and grass, retires the old mesh and writes the new one. */
    private static void finishBuild(Build b) {
        int size = b.size;
        int origin = b.origin;
        int radius = b.radius;
        boolean[] cold = b.cold;
        List<float[]> cells = b.cells;
        List<float[]> steps = b.steps;
        List<float[]> risers = b.risers;
        // Each pass stops at its own radius and two short of the grid's, since the wall pass reads
        // tops two columns out.
        List<float[]> walls = SquallClient.config().wetWalls()
                ? buildWalls(b.level, b.tops, cold, b.dry, size, origin,
                        Math.min(WALL_RADIUS, radius - 2))
                : List.of();
        List<float[]> leaves = SquallClient.config().wetLeaves()
                ? buildLeaves(b.level, b.tops, cold, b.dry, size, origin,
                        Math.min(LEAF_RADIUS, radius - 2))
                : List.of();
        // Grass follows the leaves toggle.
        List<float[]> grass = SquallClient.config().wetLeaves()
                ? buildGrass(b.level, b.tops, cold, b.dry, size, origin,
                        Math.min(GRASS_RADIUS, radius - 2))
                : List.of();

        // The old mesh is retired only now, so it was drawn through every frame of the build.
        if (mesh != null) {
            RainPainter.retireLater(mesh);
            mesh = null;
        }

        // The mesh anchor takes the build anchor only here, together with the new mesh, so
        // modelView always matches the vertices it draws.
        meshX = anchorX;
        meshY = anchorY;
        meshZ = anchorZ;
        meshRadius = radius;
        meshFor = b.level;
        quads = cells.size() + steps.size() + risers.size() + walls.size() + leaves.size() + grass.size();
        if (quads == 0) {
            return;
        }
        mesh = Meshes.mesh("Squall wet ground", true, quads * 4, w -> {
            for (float[] c : cells) {
                float y = c[2] - anchorY;
                // The kinds are: open 1.0, step 0.95, frozen open 0.87, covered 0.75, frozen
                // covered 0.62, walls and risers 0.5. Frozen leaves and grass get 0.3, other
                // leaves and grass 0.2.
                boolean frozen = c[21] > 0.5F;
                /* the kind tells open from covered ground, and frozen from not */
                float kind = c[20] > 0.5F ? (frozen ? 0.87F : 1.0F) : (frozen ? 0.62F : 0.75F);
                int x = (int) c[0];
                int z = (int) c[1];
                corner(w, x, z, y, kind, c[4], c[16], c[8], c[12]);
                corner(w, x + 1, z, y, kind, c[5], c[17], c[9], c[13]);
                corner(w, x + 1, z + 1, y, kind, c[6], c[18], c[10], c[14]);
                corner(w, x, z + 1, y, kind, c[7], c[19], c[11], c[15]);
            }
            for (float[] step : steps) {
                float y = step[4] - anchorY;
                // Steps pass neutral pooling and flow, so they pack to 0.5.
                float kind = step[5] > 0.5F ? (0.87F) : (0.95F);
                corner(w, step[0], step[1], y, kind, 1, 1, 0.5F, 0.5F);
                corner(w, step[2], step[1], y, kind, 1, 1, 0.5F, 0.5F);
                corner(w, step[2], step[3], y, kind, 1, 1, 0.5F, 0.5F);
                corner(w, step[0], step[3], y, kind, 1, 1, 0.5F, 0.5F);
            }
            for (float[] riser : risers) {
                riser(w, riser);
            }
            for (float[] wall : walls) {
                wall(w, wall);
            }
            for (float[] leaf : leaves) {
                leaf(w, leaf);
            }
            for (float[] blade : grass) {
                blade(w, blade);
            }
        });
    }

    /**
     * The treads and risers of a block without a flat top, such as stairs: its
     * collision shape is sampled on a 4-by-4 grid from above, runs of equal
     * height along x become treads, and height changes between neighbouring
     * samples become risers.
     */
    private static void addSteps(List<float[]> steps, List<float[]> risers, ClientLevel level,
            BlockPos.MutableBlockPos pos, BlockState state, int x, int y, int z, boolean frozen) {
        VoxelShape shape = state.getCollisionShape(level, pos.set(x, y, z));
        // Nothing is added when the block above has collision, as then the top is covered.
        if (shape.isEmpty() || !level.getBlockState(pos.set(x, y + 1, z)).getCollisionShape(level, pos).isEmpty()) {
            return;
        }
        List<AABB> boxes = shape.toAabbs();

        float[] heights = new float[16];
        for (int i = 0; i < 16; i++) {
            // Samples sit at odd eighths, so they never fall on a quarter-block box edge.
            double cx = ((i & 3) + 0.5) / 4.0;
            double cz = ((i >> 2) + 0.5) / 4.0;
            float h = Float.NaN;
            for (AABB box : boxes) {
                if (cx > box.minX && cx < box.maxX && cz > box.minZ && cz < box.maxZ
                        && box.maxY <= 1.0001 && (Float.isNaN(h) || box.maxY > h)) {
                    h = (float) box.maxY;
                }
            }
            heights[i] = h;
        }
        for (int row = 0; row < 4; row++) {
            int from = 0;
            while (from < 4) {
                float h = heights[from + row * 4];
                int to = from + 1;
                // Float.compare counts two NaN samples as equal, so a run of empty samples stays
                // one run.
                while (to < 4 && Float.compare(heights[to + row * 4], h) == 0) {
                    to++;
                }
                // Empty samples and tops under 0.05 give no tread. A stair whose upper half covers
                // x 0.5..1 gives, per row, a tread at 0.5 over x 0..0.5 and one at 1.0 over x
                // 0.5..1.
                if (!Float.isNaN(h) && h >= 0.05F) {
                    steps.add(new float[] {
                        x + from / 4.0F, z + row / 4.0F, x + to / 4.0F, z + (row + 1) / 4.0F,
                        y + h, frozen ? 1.0F : 0
                    });
                }
                from = to;
            }
        }
        if (frozen) {
            return;
        }
        // Edges 1 to 3 are the inner quarter planes. Axis 0 compares samples across an x plane
        // while walking along z, and axis 1 compares across a z plane while walking along x.
        for (int edge = 1; edge < 4; edge++) {
            for (int axis = 0; axis < 2; axis++) {
                /* runs of equal drop along this edge become one riser each */
                float lo = 0;
                float hi = 0;
                int start = 0;
                // The fifth pass, along 4, reads no samples and only flushes the last run.
                for (int along = 0; along <= 4; along++) {
                    float a = 0, c = 0;
                    if (along < 4) {
                        a = axis == 0 ? heights[edge - 1 + along * 4] : heights[along + (edge - 1) * 4];
                        c = axis == 0 ? heights[edge + along * 4] : heights[along + edge * 4];
                        a = Float.isNaN(a) ? 0 : a;
                        c = Float.isNaN(c) ? 0 : c;
                    }
                    // Drops under 0.1 count as none. The sign keeps a rise apart from a fall of
                    // the same size. In the stair example, edge 2 on axis 0 gives one riser along
                    // the whole block from 0.5 up to 1.0.
                    float nlo = Math.abs(a - c) >= 0.1F ? a - c : 0;
                    float nhi = Math.max(a, c);
                    if (along == 4 || nlo != lo || nhi != hi) {
                        if (lo != 0 && along > start) {
                            float plane = edge / 4.0F;
                            float bottom = hi - Math.abs(lo);
                            risers.add(new float[] {x, y, z, axis, plane, start / 4.0F, along / 4.0F,
                                bottom, hi
                            });
                        }
                        lo = nlo;
                        hi = nhi;
                        start = along;
                    }
                }
            }
        }
    }

    /** Writes one riser quad, drawn like a wall. */
    private static void riser(MeshWriter w, float[] f) {
        float x = f[0], y = f[1], z = f[2];
        boolean alongZ = f[3] < 0.5F;
        float plane = f[4];
        float a0 = f[5], a1 = f[6];
        // These y values are already relative to the anchor. wallCorner offsets only x and z.
        float y0 = y + f[7] - anchorY;
        float y1 = y + f[8] - anchorY;
        float runoff0 = 0.6F;
        float runoff1 = 0.4F;
        float px0 = alongZ ? x + plane : x + a0;
        float pz0 = alongZ ? z + a0 : z + plane;
        float px1 = alongZ ? x + plane : x + a1;
        float pz1 = alongZ ? z + a1 : z + plane;
        float u0 = (alongZ ? z : x) + a0;
        float u1 = (alongZ ? z : x) + a1;
        wallCorner(w, px0, y0, pz0, u0, y + f[7], WALL_DRIVEN, runoff0);
        wallCorner(w, px1, y0, pz1, u1, y + f[7], WALL_DRIVEN, runoff0);
        wallCorner(w, px1, y1, pz1, u1, y + f[8], WALL_DRIVEN, runoff1);
        wallCorner(w, px0, y1, pz0, u0, y + f[8], WALL_DRIVEN, runoff1);
    }

    private static void addCell(List<float[]> cells, Shelter shelter, float[][] held, int gx, int gz, float height,
            boolean open,
            boolean cold, int origin) {
        if (Float.isNaN(height)) {
            return;
        }
        float a = shelter.corner(gx, gz, height);
        float b = shelter.corner(gx + 1, gz, height);
        float c = shelter.corner(gx + 1, gz + 1, height);
        float d = shelter.corner(gx, gz + 1, height);
        float ka = held(shelter, held, gx, gz, height);
        float kb = held(shelter, held, gx + 1, gz, height);
        float kc = held(shelter, held, gx + 1, gz + 1, height);
        float kd = held(shelter, held, gx, gz + 1, height);
        // A covered cell is kept while the ground is wet even when nothing reaches or is held on
        // it. An open one is dropped once nothing is.
        if (Math.max(Math.max(a, b), Math.max(c, d)) < 0.02F && Math.max(Math.max(ka, kb), Math.max(kc, kd)) < 0.02F
                && (open || StormState.wetness <= 0.005F)) {
            /* nothing wets this cell and nothing is held on it */
            return;
        }
        // Each cell holds 22 values: x, z, height, a spare, the exposure of its four corners
        // (4-7), pooling (8-11), flow (12-15), held water (16-19), open (20) and frozen (21).
        // Corners go (x,z), (x+1,z), (x+1,z+1), (x,z+1).
        cells.add(new float[]{
            (anchorX + gx - origin), (anchorZ + gz - origin), height, 0,
            a, b, c, d,
            shelter.pooling(gx, gz, height), shelter.pooling(gx + 1, gz, height),
            shelter.pooling(gx + 1, gz + 1, height), shelter.pooling(gx, gz + 1, height),
            shelter.flow(gx, gz, height), shelter.flow(gx + 1, gz, height),
            shelter.flow(gx + 1, gz + 1, height), shelter.flow(gx, gz + 1, height),
            ka, kb, kc, kd, (open ? 1F : 0F), (cold ? 1F : 0)
        });
    }

    /**
     * Spreads covered ground out from every known surface, up to
     * UNDER_THICK_REACH steps, onto neighbouring floors within a step of its
     * height, taking the floors kept under thick roofs or found near that height.
     */
    private static void joinUnderThick(ClientLevel level, Shelter shelter, float[] underThick, int size, int origin) {
        ArrayDeque<float[]> queue = new ArrayDeque<>();
        for (int gz = 0; gz < size; gz++) {
            for (int gx = 0; gx < size; gx++) {
                float o = shelter.open(gx, gz);
                float c = shelter.covered(gx, gz);
                if (!Float.isNaN(o)) {
                    queue.add(new float[]{gx, gz, o, 0});
                }
                if (!Float.isNaN(c)) {
                    queue.add(new float[]{gx, gz, c, 0});
                }
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            float[] at = queue.poll();
            // Ten steps from the nearest known surface is as far as covered ground spreads.
            if (at[3] >= UNDER_THICK_REACH) {
                continue;
            }
            float h = at[2];
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = (int) at[0] + dx;
                    int nz = (int) at[1] + dz;
                    if (nx < 0 || nz < 0 || nx >= size || nz >= size) {
                        continue;
                    }
                    float covered = shelter.covered(nx, nz);
                    // A column keeps a covered floor that lies within a step of h, or lower than
                    // h. A floor more than a step higher can be replaced.
                    if (!Float.isNaN(covered) && (Math.abs(covered - h) <= 1.05F || covered < h)) {
                        continue;
                    }
                    float open = shelter.open(nx, nz);
                    if (!Float.isNaN(open) && Math.abs(open - h) <= 1.05F) {
                        continue;
                    }
                    float n = underThick[nx + nz * size];
                    // A kept floor is used only within 1.05 of h. Otherwise the blocks near h are
                    // searched.
                    if (Float.isNaN(n) || Math.abs(n - h) > 1.05F) {
                        n = floorNear(level, pos, anchorX + nx - origin, anchorZ + nz - origin, h);
                    }
                    if (Float.isNaN(n)) {
                        continue;
                    }
                    shelter.setCovered(nx, nz, n);
                    queue.add(new float[]{nx, nz, n, at[3] + 1});
                }
            }
        }
    }

    /** A walkable floor at x, z within a step of height n, or NaN. */
    private static float floorNear(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z, float n) {
        // base is the block whose top lies at n: a full top at 65.0 gives 64, and a slab top at
        // 64.5 gives 64. The 0.001 keeps an exact top from landing in the block above. The block
        // above and below are tried next.
        int base = (int) Math.floor(n - 0.001F);
        for (int y : new int[] {base, base + 1, base - 1}) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.isAir() || state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty()
                    || standsOver(level, pos, state)) {
                continue;
            }
            float top = flatTop(level, pos, state);
            if (Float.isNaN(top) || Math.abs(y + top - n) > 1.05F) {
                continue;
            }
            BlockState above = level.getBlockState(pos.set(x, y + 1, z));
            if (above.getFluidState().isEmpty()
                    && (above.isAir() || above.getCollisionShape(level, pos).isEmpty() || standsOver(level, pos, above))) {
                return y + top;
            }
        }
        return Float.NaN;
    }

    /**
     * The height of a block's top within its cell when that top is flat and
     * covers the whole cell, or NaN. Snow layers are read by their outline shape.
     */
    private static float flatTop(ClientLevel level, BlockPos pos, BlockState state) {
        // Powder snow counts as a full block here, whatever its collision shape.
        if (state.isCollisionShapeFullBlock(level, pos) || state.is(Blocks.POWDER_SNOW)) {
            return 1.0F;
        }
        VoxelShape shape = state.is(Blocks.SNOW)
                ? state.getShape(level, pos)
                : state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return Float.NaN;
        }
        double top = shape.max(Direction.Axis.Y);
        // Tops under 0.05 are too thin to count, and shapes reaching above the block have no flat
        // top.
        if (top < 0.05 || top > 1.0001) {
            return Float.NaN;
        }
        // The top is whole when a 0.02-thick slice just under it lies wholly inside the shape. A
        // bottom slab gives 0.5, and a stair, whose top covers half, gives NaN.
        boolean whole = !Shapes.joinIsNotEmpty(
                Shapes.box(0, top - 0.02, 0, 1, top, 1), shape, BooleanOp.ONLY_FIRST);
        return whole ? (float) top : Float.NaN;
    }

    /** Whether the block at pos has a flat top. */
    private static boolean isGround(ClientLevel level, BlockPos pos) {
        return !Float.isNaN(flatTop(level, pos, level.getBlockState(pos)));
    }

    // walls

    /**
     * A block's face on one side as the wall pass draws it: null for none,
     * FULL_FACE for a sturdy face, otherwise the parts of the face as u0, u1,
     * bottom and top. Fences and fence gates give none.
     */
    private static final float[][] FULL_FACE = new float[][] {{0, 1, 0, 1}};
    private static MapBuild mapBuilding;

    private static float[][] wallFace(ClientLevel level, BlockPos pos,
            BlockState state, Direction side) {
        try {
            return readWallFace(level, pos, state, side);
        } catch (RuntimeException e) {
            badShape(state, e);
            return null;
        }
    }

    private static float[][] readWallFace(ClientLevel level, BlockPos pos,
            BlockState state, Direction side) {
        if (state.getBlock() instanceof FenceBlock
                || state.getBlock() instanceof FenceGateBlock) {
            return null;
        }
        if (state.isFaceSturdy(level, pos, side)) {
            return FULL_FACE;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return null;
        }
        boolean onX = side.getAxis() == Direction.Axis.X;
        List<float[]> parts = new ArrayList<>();
        for (AABB box : shape.getFaceShape(side).toAabbs()) {
            float a0 = (float) Math.max(0, onX ? box.minZ : box.minX);
            float a1 = (float) Math.min(1, onX ? box.maxZ : box.maxX);
            float b0 = (float) Math.max(0, box.minY);
            float b1 = (float) Math.min(1, box.maxY);
            /* slivers are skipped */
            if (b1 - b0 < 0.1F || a1 - a0 < 0.05F) {
                continue;
            }
            parts.add(new float[] {a0, a1, b0, b1});
        }
        return parts.isEmpty() ? null : parts.toArray(new float[0][]);
    }

    /** Whether a face covers the whole width and nearly all its height. */
    private static boolean fullFace(float[][] parts) {
        return parts != null && parts.length == 1
                && parts[0][0] <= 0.01F && parts[0][1] >= 0.99F
                && parts[0][2] <= 0.01F && parts[0][3] >= 0.8F;
    }

    /**
     * The wet wall faces: for each column, the faces on each side that stand
     * above the lowest neighbouring top, with the rain they catch at bottom and
     * top and the runoff fed to them from full faces stacked above.
     */
    private static List<float[]> buildWalls(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
            int origin,
            int reach) {
        List<float[]> walls = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos run = new BlockPos.MutableBlockPos();
        /* two columns in, so neighbours two out stay on the grid */
        for (int gz = 2; gz < size - 2; gz++) {
            for (int gx = 2; gx < size - 2; gx++) {
                int dx = gx - origin;
                int dz = gz - origin;
                if (dx * dx + dz * dz > reach * reach || cold[gx + gz * size]
                        || dry[gx + gz * size]) {
                    continue;
                }
                int x = anchorX + dx;
                int z = anchorZ + dz;
                int top = tops[gx + gz * size];
                for (Direction side : SIDES) {
                    int nx = gx + side.getStepX();
                    int nz = gz + side.getStepZ();

                    /* the lowest top in front of the face and beside it */
                    int low = Math.min(tops[nx + nz * size],
                            tops[nx + side.getStepX() + (nz + side.getStepZ()) * size]);
                    if (side.getStepX() == 0) {
                        low = Math.min(low, Math.min(tops[nx - 1 + nz * size], tops[nx + 1 + nz * size]));
                    } else {
                        low = Math.min(low, Math.min(tops[nx + (nz - 1) * size], tops[nx + (nz + 1) * size]));
                    }
                    // A face is tried from the lowest open height in front of it up to the block
                    // under the column's top. It must also lie within 16 below and 24 above the
                    // anchor.
                    int from = Math.max(low, anchorY - WALL_BELOW);
                    int to = Math.min(top - 1, anchorY + WALL_ABOVE);
                    for (int y = from; y <= to; y++) {
                        pos.set(x, y, z);
                        BlockState state = level.getBlockState(pos);
                        // Leaves, impermeable blocks and blocks holding fluid get no wall face.
                        if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.IMPERMEABLE)
                                || !state.getFluidState().isEmpty()) {
                            continue;
                        }

                        float[][] parts = wallFace(level, pos, state, side);
                        if (parts == null) {
                            continue;
                        }
                        next.set(x + side.getStepX(), y, z + side.getStepZ());
                        BlockState front = level.getBlockState(next);
                        // A face hidden by fluid, or by a sturdy face on the block in front, is
                        // skipped.
                        if (!front.getFluidState().isEmpty() || front.isFaceSturdy(level, next, side.getOpposite())) {
                            continue;
                        }

                        float bottom = rainIn(tops, size, nx, nz, side, y);
                        // bottom is the rain at y, and upper is at least that and half-way to the
                        // rain one block up. Driven 0.45 with full rain above gives 0.725 at the
                        // top.
                        float upper = Math.max(bottom, (bottom + rainIn(tops, size, nx, nz, side, y + 1)) * 0.5F);
                        if (Math.max(bottom, upper) < 0.02F) {
                            continue;
                        }

                        /* full faces running up to the top feed more runoff down onto this one */
                        int above = 0;
                        boolean fromTop = true;
                        for (int k = y + 1; k < top; k++) {
                            run.set(x, k, z);
                            if (!fullFace(wallFace(level, run, level.getBlockState(run), side))) {
                                fromTop = false;
                                break;
                            }
                            above++;
                        }
                        // When every block up to the top has a full face, each one up adds 0.2.
                        // The lowest of three stacked faces gets 0.8 at its top and 1.0 at its
                        // bottom. The topmost gets 0.4 and 0.6. Otherwise both stay at 0.12.
                        float feedTop = fromTop ? Math.min(1.0F, 0.4F + 0.2F * above) : 0.12F;
                        float feedBottom = fromTop ? Math.min(1.0F, 0.4F + 0.2F * (above + 1)) : 0.12F;
                        for (float[] part : parts) {
                            walls.add(new float[] {x, y, z, side.get3DDataValue(),
                                bottom, upper,
                                feedBottom, feedTop,
                                part[0], part[1], part[2], part[3]
                            });
                        }
                    }
                }
            }
        }
        return walls;
    }

    /**
     * The wet leaf faces: every face of the top leaves of a canopy that does
     * not touch another leaf, a sturdy face or fluid, soaking less deeper down.
     */
    private static List<float[]> buildLeaves(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
            int origin,
            int reach) {
        List<float[]> faces = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        for (int gz = 1; gz < size - 1; gz++) {
            for (int gx = 1; gx < size - 1; gx++) {
                int dx = gx - origin;
                int dz = gz - origin;
                if (dx * dx + dz * dz > reach * reach || dry[gx + gz * size]) {
                    continue;
                }
                int x = anchorX + dx;
                int z = anchorZ + dz;
                int top = tops[gx + gz * size] - 1;
                if (top < anchorY - WALL_BELOW || top > anchorY + WALL_ABOVE + LEAF_DEPTH) {
                    continue;
                }
                pos.set(x, top, z);
                if (!level.getBlockState(pos).is(BlockTags.LEAVES)) {
                    continue;
                }
                for (int y = top; y > top - LEAF_DEPTH; y--) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.is(BlockTags.LEAVES)) {
                        /* the canopy goes on past air, not past anything else */
                        if (state.isAir()) {
                            continue;
                        }
                        break;
                    }
                    // soaked falls by 0.17 per block down, from 1.0 at the top to 0.32 four blocks
                    // down.
                    float soaked = 1.0F - 0.17F * (top - y);
                    for (Direction face : FACES) {
                        next.set(x + face.getStepX(), y + face.getStepY(), z + face.getStepZ());
                        BlockState other = level.getBlockState(next);
                        if (other.is(BlockTags.LEAVES)
                                || other.isFaceSturdy(level, next, face.getOpposite())
                                || !other.getFluidState().isEmpty()) {
                            continue;
                        }
                        // Up faces take all of it, sides 0.7 and bottoms 0.35. A side face two
                        // blocks down gets 0.66 × 0.7 ≈ 0.46.
                        float wet = soaked * (face == Direction.UP ? 1.0F : face == Direction.DOWN ? 0.35F : 0.7F);
                        float kind = face == Direction.UP ? 1.0F : face == Direction.DOWN ? 0.0F : 0.5F;
                        faces.add(new float[] {x, y, z, face.get3DDataValue(), wet, kind, (cold[gx + gz * size] ? 1.0F : 0)
                        });
                    }
                }
            }
        }
        return faces;
    }

    /**
     * Two crossed blades over every grass, fern, tall grass or large fern on a
     * column's top, shifted by a seed from its position.
     */
    private static List<float[]> buildGrass(ClientLevel level, int[] tops, boolean[] cold, boolean[] dry, int size,
            int origin,
            int reach) {
        List<float[]> blades = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int gz = 1; gz < size - 1; gz++) {
            for (int gx = 1; gx < size - 1; gx++) {
                int dx = gx - origin;
                int dz = gz - origin;
                if (dx * dx + dz * dz > reach * reach || dry[gx + gz * size]) {
                    continue;
                }
                int x = anchorX + dx;
                int z = anchorZ + dz;
                // Grass blocks no motion, so it sits at the column's top, not under it.
                int y = tops[gx + gz * size];
                if (y < anchorY - WALL_BELOW || y > anchorY + WALL_ABOVE) {
                    continue;
                }
                BlockState state = level.getBlockState(pos.set(x, y, z));
                boolean tall = state.is(Blocks.TALL_GRASS) || state.is(Blocks.LARGE_FERN);
                if (!tall && !(state.getBlock() instanceof TallGrassBlock)) {
                    continue;
                }
                long seed = Mth.getSeed(x, 0, z);
                // Each seed nibble gives one offset. x and z move up to a quarter block either
                // way, and short grass sinks by up to 0.2. The clamps never bind.
                float ox = x + Math.max(-0.25F, Math.min(0.25F, ((seed & 0xFL) / 15.0F - 0.5F) * 0.5F));
                float oy = tall ? y : y + (((seed >> 4) & 0xFL) / 15.0F - 1.0F) * 0.2F;
                float oz = z + Math.max(-0.25F, Math.min(0.25F, (((seed >> 8) & 0xFL) / 15.0F - 0.5F) * 0.5F));
                float height = tall ? 2.0F : 1.0F;
                float frost = cold[gx + gz * size] ? 1.0F : 0;
                // The two blades are the two diagonals of the block-wide square at the offset.
                blades.add(new float[] {ox, oz, ox + 1.0F, oz + 1.0F, oy, height, frost});
                blades.add(new float[] {ox + 1.0F, oz, ox, oz + 1.0F, oy, height, frost});
            }
        }
        return blades;
    }

    /** Writes one diagonal grass blade quad. */
    private static void blade(MeshWriter w, float[] f) {
        float kind = f[6] > 0.5F ? 0.3F : 0.2F;
        float y0 = f[4] - anchorY;
        float y1 = y0 + f[5];
        float u0 = f[0] + f[1] * 0.61F;
        // u runs along the blade, whose length is the square's diagonal √2.
        float u1 = u0 + 1.41421F;
        w.vertex(f[0] - anchorX, y0, f[1] - anchorZ, u0, f[4], kind, 1.0F, 0.0F, 0.5F);
        w.vertex(f[2] - anchorX, y0, f[3] - anchorZ, u1, f[4], kind, 1.0F, 0.0F, 0.5F);
        w.vertex(f[2] - anchorX, y1, f[3] - anchorZ, u1, f[4] + f[5], kind, 1.0F, 1.0F, 0.5F);
        w.vertex(f[0] - anchorX, y1, f[1] - anchorZ, u0, f[4] + f[5], kind, 1.0F, 1.0F, 0.5F);
    }

    /** Writes one leaf face quad, pushed just outside its block. */
    private static void leaf(MeshWriter w, float[] f) {
        int x = (int) f[0], y = (int) f[1], z = (int) f[2];
        Direction face = Direction.from3DDataValue((int) f[3]);
        float wet = f[4];
        float kind = f[5];
        // 0.512 puts the quad 0.012 outside the block face.
        float cx = x + 0.5F + face.getStepX() * 0.512F;
        float cy = y + 0.5F + face.getStepY() * 0.512F;
        float cz = z + 0.5F + face.getStepZ() * 0.512F;
        // Faces on x span z and y, faces on y span x and z, and faces on z span x and y.
        float[] a = face.getAxis() == Direction.Axis.X ? new float[] {0, 0, 1} : new float[] {1, 0, 0};
        float[] b = face.getAxis() == Direction.Axis.Y ? new float[] {0, 0, 1} : new float[] {0, 1, 0};
        for (int i = 0; i < 4; i++) {
            float ua = i == 1 || i == 2 ? 0.5F : -0.5F;
            float ub = i >= 2 ? 0.5F : -0.5F;
            float px = cx + a[0] * ua + b[0] * ub;
            float py = cy + a[1] * ua + b[1] * ub;
            float pz = cz + a[2] * ua + b[2] * ub;
            float u = a[0] != 0 ? px : pz;
            float v = b[1] != 0 ? py : pz;
            w.vertex(px - anchorX, py - anchorY, pz - anchorZ, u, v, f[6] > 0.5F ? 0.3F : 0.2F, wet, kind, 1.0F);
        }
    }

    /**
     * The rain reaching a wall face at height y from the column in front of it:
     * full when that column is open above y, driven rain when the column beyond
     * it or one beside it is, none otherwise.
     */
    private static float rainIn(int[] tops, int size, int gx, int gz, Direction side, int y) {
        if (y >= tops[gx + gz * size]) {
            return 1.0F;
        }
        // The column beyond the front one, and those beside it, all stay on the grid because the
        // wall pass keeps two columns in.
        boolean out = y >= tops[gx + side.getStepX() + (gz + side.getStepZ()) * size];
        boolean across = side.getStepX() == 0
                ? y >= tops[gx - 1 + gz * size] || y >= tops[gx + 1 + gz * size]
                : y >= tops[gx + (gz - 1) * size] || y >= tops[gx + (gz + 1) * size];
        return out || across ? WALL_DRIVEN : 0.0F;
    }

    /** Writes one wall part quad, rain and runoff interpolated to its bottom and top. */
    private static void wall(MeshWriter w, float[] f) {
        int x = (int) f[0];
        int y = (int) f[1];
        int z = (int) f[2];
        Direction side = Direction.from3DDataValue((int) f[3]);
        int sx = side.getStepX();
        int sz = side.getStepZ();
        // The face plane lies at x+1 for an east face and at x for a west one, and runs along z.
        // Faces looking along z lie at z+1 or z the same way and run along x.
        float ox = sx > 0 ? x + 1 : x;
        float oz = sz > 0 ? z + 1 : z;
        float ax = sx != 0 ? 0 : 1;
        float az = sz != 0 ? 0 : 1;
        float a0 = f[8], a1 = f[9], b0 = f[10], b1 = f[11];
        float y0 = y + b0 - anchorY;
        float y1 = y + b1 - anchorY;
        float along = sx != 0 ? z : x;
        // Rain and runoff run linearly over the whole block height. A part from 0.5 to 1 with rain
        // 0.45 below and 1.0 above gets 0.725 and 1.0.
        float rain0 = f[4] + (f[5] - f[4]) * b0;
        float rain1 = f[4] + (f[5] - f[4]) * b1;
        float runoff0 = f[6] + (f[7] - f[6]) * b0;
        float runoff1 = f[6] + (f[7] - f[6]) * b1;
        wallCorner(w, ox + ax * a0, y0, oz + az * a0, along + a0, y + b0, rain0, runoff0);
        wallCorner(w, ox + ax * a1, y0, oz + az * a1, along + a1, y + b0, rain0, runoff0);
        wallCorner(w, ox + ax * a1, y1, oz + az * a1, along + a1, y + b1, rain1, runoff1);
        wallCorner(w, ox + ax * a0, y1, oz + az * a0, along + a0, y + b1, rain1, runoff1);
    }

    private static void wallCorner(MeshWriter w, float x, float y, float z, float u, float v,
            float rain, float runoff) {
        w.vertex(x - anchorX, y, z - anchorZ, u, v, 0.5F, rain, runoff, 1.0F);
    }

    /**
     * One ground vertex: its position relative to the anchor, its world xz,
     * the kind of ground, its exposure and held water, and pooling and flow
     * folded into one bias.
     */
    private static void corner(MeshWriter w, float x, float z, float y, float kind, float exposure,
            float held, float pooling, float flow) {
        // With pooling and flow in 0..1 the bias stays within ±0.585, so the packed value stays
        // within about 0.01..0.99. Pooling 1 with flow 0.5 packs to 0.633.
        float bias = 0.32F * (pooling - 0.5F) + 0.85F * (flow - 0.5F);
        float packed = Math.max(0, Math.min(1, 0.5F + bias / 1.2F));
        // Lifted off the top, so depth ties with the terrain fall on the wet side.
        w.vertex(x - anchorX, y + LIFT, z - anchorZ, x, z, kind, exposure, held, packed);
    }

    // Persisted moisture per surface

    /**
     * How much water each open and covered surface holds now: at least what
     * reaches it, or what it held before less the drain since the last build.
     * Surfaces not seen in this build are forgotten.
     */
    private static float[][] remember(Shelter shelter, int size, int origin, float elapsed) {
        float[][] held = new float[][]{new float[size * size], new float[size * size]};
        Map<Long, Float> next = new HashMap<>(keep.size() + 64);
        // At the ten-second cap a build drains 1/60 of a unit, and two seconds drain 1/300. Water
        // held at 1 takes ten minutes of builds to run dry.
        float drain = elapsed / COVERED_DRY_SECONDS;
        for (int gz = 0; gz < size; gz++) {
            for (int gx = 0; gx < size; gx++) {
                int x = anchorX + gx - origin;
                int z = anchorZ + gz - origin;
                for (int layer = 0; layer < 2; layer++) {
                    float height = layer == 0 ? shelter.open(gx, gz) : shelter.covered(gx, gz);
                    if (Float.isNaN(height)) {
                        continue;
                    }
                    float reach = layer == 0
                            ? 1 : shelter.spill(gx, gz);
                    long key = key(x, z, height);
                    Float before = keep.get(key);
                    float value = Math.max(reach,
                            before == null ? reach : before - drain);
                    held[layer][gx + gz * size] = value;
                    next.put(key, value);
                }
            }
        }
        // Only surfaces seen in this build carry on.
        keep = next;
        return held;
    }

    private static long key(int x, int z, float height) {
        /* height in sixteenths of a block */
        long y = Math.round(height * 16.0F);
        // x and z keep their low 22 bits and the height 20 bits of sixteenths, 64 bits in all.
        // Columns 4,194,304 blocks apart share a key, and so do two surfaces in one column whose
        // heights round to the same sixteenth. A height of 64.5 becomes 1032.
        return (x & 0x3FFFFFL) | ((z & 0x3FFFFFL) << 22) | ((y & 0xFFFFFL) << 44);
    }

    /** The average water held by the up to four cells around a corner whose surface lies near height. */
    private static float held(Shelter shelter, float[][] held, int x, int z, float height) {
        float sum = 0;
        int count = 0;
        int size = shelter.size();
        // The four cells around corner (x, z) lie at x-1..x and z-1..z. Each adds its open surface
        // if that is near height, otherwise its covered one.
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int cx = x + dx;
                int cz = z + dz;
                if (cx < 0 || cz < 0 || cx >= size || cz >= size) {
                    continue;
                }
                float o = shelter.open(cx, cz);
                float c = shelter.covered(cx, cz);
                if (!Float.isNaN(o) && Math.abs(o - height) <= 0.3F) {
                    sum += held[0][cx + cz * size];
                    count++;
                } else if (!Float.isNaN(c) && Math.abs(c - height) <= 0.3F) {
                    sum += held[1][cx + cz * size];
                    count++;
                }
            }
        }
        // A corner with no cell near height holds nothing.
        return count == 0 ? 0 : sum / count;
    }

    /** A block map build in progress. The arrays run x fastest, then z, then y. */
    private static final class MapBuild {
        final ClientLevel level;
        final int x, y, z;
        final int edits;
        final int[] cells = new int[MAP_SIZE * MAP_SIZE * MAP_LAYERS];
        final BlockState[] states = new BlockState[cells.length];
        final int[] shapes = new int[cells.length];
        final long[] masks = new long[cells.length];
        final Map<BlockState, long[]> shapeOf = new HashMap<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int row, layer;

        MapBuild(ClientLevel level, int x, int y, int z, int edits) {
            this.level = level;
            this.x = x;
            this.y = y;
            this.z = z;
            this.edits = edits;
        }
    }

    /**
     * Builds or rebuilds the block map around the mesh's anchor, spread over
     * frames until the deadline, and says whether there is a map. Turning block
     * reflections off drops it.
     */
    public static boolean updateMap(long until) {
        // The map centres on the mesh anchor, so none is built before a mesh exists. A map already
        // built stays while reflections are on.
        if (!SquallClient.config().blockReflections() || mesh == null) {
            if (!SquallClient.config().blockReflections()) {
                forgetMap();
            }
            return map != null;
        }
        long start = System.nanoTime();
        ClientLevel level = meshFor;
        /* a build for another level or anchor is dropped */
        if (mapBuilding != null && (mapBuilding.level != level || mapBuilding.x != meshX
                || mapBuilding.y != meshY || mapBuilding.z != meshZ)) {
            mapBuilding = null;
        }
        if (mapBuilding == null && (map == null || mapFor != level
                || mapAnchorX != meshX || mapAnchorY != meshY || mapAnchorZ != meshZ
                || mapEdits != Edits.generation())) {
            mapBuilding = new MapBuild(level, meshX, meshY, meshZ, Edits.generation());
        }
        if (mapBuilding != null) {
            boolean fresh = map == null || mapFor != level;
            // In a new level, or with no map yet, the build runs to the end in one call.
            if (continueMap(mapBuilding, fresh ? Long.MAX_VALUE : until)) {
                MapBuild b = mapBuilding;
                mapBuilding = null;
                // The new arrays are swapped in only once finished, and mapGeneration tells
                // readers the map changed.
                map = b.cells;
                mapStates = b.states;
                mapShapes = b.shapes;
                mapMasks = b.masks;
                mapAnchorX = b.x;
                mapAnchorY = b.y;
                mapAnchorZ = b.z;
                mapFor = b.level;
                mapEdits = b.edits;
                mapGeneration++;
            }
            long took = System.nanoTime() - start;
            mapNanos += took;
            worstMapNanos = Math.max(worstMapNanos, took);
        }
        return map != null;
    }

    /** Drops the block map, running the release hook if there was one. */
    public static void forgetMap() {
        // The hook runs only when a map was held.
        if (map != null && mapRelease != null) {
            mapRelease.run();
        }
        mapBuilding = null;
        map = null;
        mapStates = null;
        mapShapes = null;
        mapMasks = null;
        mapFor = null;
    }

    /** Drops the mesh, the build, the kept water and the block map. */
    public static void forget() {
        building = null;
        if (mesh != null) {
            RainPainter.retireLater(mesh);
            mesh = null;
        }
        quads = 0;
        meshFor = null;
        builtFor = null;
        keep = new HashMap<>();
        forgetMap();
    }

    /** Sets what runs when the block map is dropped. */
    public static void onMapRelease(Runnable release) {
        mapRelease = release;
    }

    /**
     * A position's offset from the mesh anchor, packed into one number, or zero
     * when there is no map or it lies more than 15 blocks away on any axis.
     */
    public static float mapShift(int x, int y, int z) {
        int dx = x - meshX;
        int dy = y - meshY;
        int dz = z - meshZ;
        if (map == null || Math.abs(dx) > 15
                || Math.abs(dy) > 15 || Math.abs(dz) > 15) {
            return 0;
        }
        // Each axis has 31 steps, so dy weighs 31 and dz 31 × 31 = 961. Results run from 1 to
        // 29,791, which leaves 0 for none. An offset of zero on every axis gives 14,896. All are
        // whole numbers a float holds exactly.
        return 1 + (dx + 15)
                + 31 * (dy + 15)
                + 961 * (dz + 15);
    }

    /** The level the map was built for. */
    public static ClientLevel mapLevel() {
        return mapFor;
    }

    public static int[] mapAnchor() {
        return new int[] {mapAnchorX, mapAnchorY, mapAnchorZ};
    }

    /**
     * Carries the map build on until the deadline: first the colour, state and
     * shape of each cell, one z row at a time, then the light of each filled
     * cell, one layer at a time. Returns whether the map is finished.
     */
    private static boolean continueMap(MapBuild b, long until) {
        ClientLevel level = b.level;
        // The map spans 8 below to 23 above the anchor, and from 32 before to 31 after it on x and
        // z: 131,072 cells.
        int bottom = b.y - MAP_BELOW;
        BlockPos.MutableBlockPos pos = b.pos;
        int[] cells = b.cells;
        int[] shapes = b.shapes;
        BlockState[] states = b.states;

        while (b.row < MAP_SIZE) {
            int vz = b.row++;
            for (int vx = 0; vx < MAP_SIZE; vx++) {
                int x = b.x - MAP_REACH + vx;
                int z = b.z - MAP_REACH + vz;
                int top = Math.min(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1,
                        bottom + MAP_LAYERS - 1);
                for (int y = top; y >= bottom; y--) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // A block holding fluid but with collision of its own maps as that block.
                    boolean fluid = !state.getFluidState().isEmpty()
                            && state.getCollisionShape(level, pos).isEmpty();
                    // Air stays empty, as do collisionless blocks that are not fluid, leaves or
                    // light sources.
                    if (state.isAir() || !fluid && !state.is(BlockTags.LEAVES)
                            && state.getLightEmission() == 0
                            && state.getCollisionShape(level, pos).isEmpty()) {
                        continue;
                    }

                    /* map colour with each channel at least 1, so a filled cell is never zero */
                    int rgb = state.getMapColor(level, pos).col;
                    int r = Math.max(1, (rgb >> 16) & 0xFF);
                    int g = Math.max(1, (rgb >> 8) & 0xFF);
                    int bl = Math.max(1, rgb & 0xFF);
                    int i = mapIndex(vx, y - bottom, vz);
                    // Red is the low byte, then green, then blue. The top byte is left for the
                    // light pass.
                    cells[i] = (bl << 16) | (g << 8) | r;
                    states[i] = state;
                    BlockPos at = pos.immutable();
                    long[] shape = fluid
                            ? fluidShape(state.getFluidState().getHeight(level, at))
                            : b.shapeOf.computeIfAbsent(
                                    state, shapeState -> safeShape(level, at, shapeState));
                    shapes[i] = (int)shape[0];
                    b.masks[i] = shape[1];
                }
            }
            // The deadline is checked after each row, so every call fills at least one row while
            // rows remain.
            if (System.nanoTime() > until) {
                return false;
            }
        }

        /* each filled cell takes the brightest sky and block light of its neighbours */
        int[][] sides = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Light comes only after every row is filled, as it reads each neighbour's fill, shape and
        // state.
        while (b.layer < MAP_LAYERS) {
            int vy = b.layer++;
            for (int vz = 0; vz < MAP_SIZE; vz++) {
                for (int vx = 0; vx < MAP_SIZE; vx++) {
                    int i = mapIndex(vx, vy, vz);
                    if (cells[i] == 0) {
                        continue;
                    }

                    int sky = 0;
                    int block = 0;
                    for (int[] side : sides) {
                        int nx = vx + side[0];
                        int ny = vy + side[1];
                        int nz = vz + side[2];
                        boolean inside = nx >= 0 && ny >= 0 && nz >= 0
                                && nx < MAP_SIZE && ny < MAP_LAYERS && nz < MAP_SIZE;
                        /* full opaque neighbours are skipped */
                        if (inside) {
                            int n = mapIndex(nx, ny, nz);
                            // Neighbours outside the map are always read.
                            if (cells[n] != 0 && shapes[n] == 0 && states[n].canOcclude()) {
                                continue;
                            }
                        }
                        pos.set(b.x - MAP_REACH + nx, bottom + ny, b.z - MAP_REACH + nz);
                        sky = Math.max(sky, level.getBrightness(LightLayer.SKY, pos));
                        block = Math.max(block, level.getBrightness(LightLayer.BLOCK, pos));
                    }
                    // Sky light sits in the high nibble of the top byte and block light in the low
                    // one. Sky 15 with block 7 gives 0xF7, which leaves the int negative but still
                    // non-zero.
                    cells[i] |= ((sky << 4) | block) << 24;
                }
            }
            if (System.nanoTime() > until && b.layer < MAP_LAYERS) {
                return false;
            }
        }

        return true;
    }

    /** The shape the map shows for a block: fences by their default state's shape. */
    private static VoxelShape seenShape(ClientLevel level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof FenceBlock
                ? state.getBlock().defaultBlockState().getShape(level, pos)
                : state.getShape(level, pos);
    }

    /** The packed shape of a block, or a full block's if its shape throws. */
    private static long[] safeShape(ClientLevel level, BlockPos pos, BlockState state) {
        try {
            return packShape(seenShape(level, pos, state));
        } catch (RuntimeException e) {
            badShape(state, e);
            return packShape(Shapes.block());
        }
    }

    /**
     * Packs a shape for the map: zero for empty or full, a 4-by-4-by-4 mask
     * for a shape of several boxes, otherwise its bounds in sixteenths.
     */
    private static long[] packShape(VoxelShape shape) {
        if (shape.isEmpty()) {
            return new long[]{0, 0};
        }

        List<AABB> boxes = shape.toAabbs();
        AABB whole = shape.bounds();
        // Bit order is sx + 4·sz + 16·sy in both loops below. The second loop unpacks c in the
        // same order.
        if (boxes.size() > 1) {
            long mask = 0L;
            double[] filled = new double[64];
            // Each of the 64 cells is a quarter block on a side, 0.015625 of the block, and
            // 0.00625 is two fifths of that.
            for (int sy = 0; sy < 4; sy++) {
                for (int sz = 0; sz < 4; sz++) {
                    for (int sx = 0; sx < 4; sx++) {
                        for (AABB box : boxes) {
                            filled[sx + sz * 4 + sy * 16] += overlap(box, sx, sy, sz);
                        }
                        /* a cell counts as filled once two fifths of it is covered */
                        if (filled[sx + sz * 4 + sy * 16] >= 0.00625D) {
                            mask |= 1L << (sx + sz * 4 + sy * 16);
                        }
                    }
                }
            }
            for (AABB box : boxes) {
                double most = 0.0D;
                boolean shown = false;
                for (int c = 0; c < 64; c++) {
                    double o = overlap(box, c & 3, c >> 4, (c >> 2) & 3);
                    most = Math.max(most, o);
                    shown |= o > 0.0D && ((mask >>> c) & 1L) != 0;
                }
                /* a box no filled cell shows keeps its most-covered cells */
                if (!shown && most > 0.0D) {
                    for (int c = 0; c < 64; c++) {
                        if (overlap(box, c & 3, c >> 4, (c >> 2) & 3) >= most * 0.5D) {
                            mask |= 1L << c;
                        }
                    }
                }
            }
            // All 64 cells filled counts as a full block. An empty mask falls through to the
            // bounds.
            if (mask == -1L) {
                return new long[]{0, 0};
            }
            if (mask != 0L) {
                return new long[]{0x2000000, mask};
            }
        }

        int x0 = sixteenth(whole.minX), y0 = sixteenth(whole.minY), z0 = sixteenth(whole.minZ);
        // Bounds are kept at least one sixteenth thick, so a shape 0.02 high still gets y1 = 1.
        int x1 = Math.max(x0 + 1, sixteenth(whole.maxX));
        int y1 = Math.max(y0 + 1, sixteenth(whole.maxY));
        int z1 = Math.max(z0 + 1, sixteenth(whole.maxZ));
        // Flag 0x1000000 marks bounds and 0x2000000 marks a mask, and zero means empty or full. A
        // bottom slab packs as x 0xF0, y 0x70, z 0xF0.
        if (x0 == 0 && y0 == 0 && z0 == 0 && x1 == 16 && y1 == 16 && z1 == 16) {
            return new long[]{0, 0};
        }
        /* per axis a byte: the low nibble the minimum, the high nibble the maximum minus one */
        return new long[]{0x1000000 | ((z0 | ((z1 - 1) << 4)) << 16) | ((y0 | ((y1 - 1) << 4)) << 8) | (x0 | ((x1 - 1) << 4)), 0};
    }

    /** A fluid's shape for the map: a box up to its surface height, or full. */
    private static long[] fluidShape(float height) {
        // The box is full on x and z and rises to the surface in sixteenths. 0x1F00000 is the
        // bounds flag with z 0xF0, and the last 0xF0 is x. Height 0.5 gives y 0x70, and a full 16
        // reads as a full block.
        int y1 = Math.max(1, Math.min(16, Math.round(height * 16.0F)));
        return y1 == 16 ? new long[]{0, 0} : new long[]{0x1F00000 | ((y1 - 1) << 4 << 8) | 0xF0, 0};
    }

    /** The volume a box shares with one cell of a 4-by-4-by-4 grid. */
    private static double overlap(AABB box, int sx, int sy, int sz) {
        double dx = Math.min(box.maxX, (sx + 1) / 4.0D) - Math.max(box.minX, sx / 4.0D);
        double dy = Math.min(box.maxY, (sy + 1) / 4.0D) - Math.max(box.minY, sy / 4.0D);
        double dz = Math.min(box.maxZ, (sz + 1) / 4.0D) - Math.max(box.minZ, sz / 4.0D);
        return dx > 0.0D && dy > 0.0D && dz > 0.0D ? dx * dy * dz : 0.0D;
    }

    /** A bound in sixteenths, rounded and clamped to 0..16. */
    private static int sixteenth(double v) {
        return Math.max(0, Math.min(16, (int)Math.round(v * 16.0D)));
    }

    private static int mapIndex(int vx, int vy, int vz) {
        return vx + vz * MAP_SIZE + vy * MAP_SIZE * MAP_SIZE;
    }

    /**
     * Whether a block stands over the ground rather than being it: small
     * blocks, and solid blocks without a flat top or a full bottom face.
     */
    private static boolean standsOver(ClientLevel level, BlockPos pos, BlockState state) {
        if (state.isCollisionShapeFullBlock(level, pos)) {
            return false;
        }
        // Small blocks stand over even with a flat top.
        if (small(level, pos, state)) {
            return true;
        }
        if (state.isAir() || state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty()) {
            return false;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty() || !Float.isNaN(flatTop(level, pos, state))) {
            return false;
        }
        return !Block.isFaceFull(shape, Direction.DOWN);
    }

    /** Whether a block's collision footprint covers less than SMALL_FOOTPRINT of its column. */
    private static boolean small(ClientLevel level, BlockPos pos, BlockState state) {
        if (state.isCollisionShapeFullBlock(level, pos) || state.isAir() || state.is(BlockTags.LEAVES)
                || !state.getFluidState().isEmpty()) {
            return false;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        double area = 0;
        try {
            for (AABB box : shape.toAabbs()) {
                // Boxes add as they are, so stacked or overlapping ones each count. 0.35 is about
                // a 0.59-block square.
                area += (box.maxX - box.minX) * (box.maxZ - box.minZ);
            }
        } catch (RuntimeException e) {
            badShape(state, e);
            return false;
        }
        return area < SMALL_FOOTPRINT;
    }
}
