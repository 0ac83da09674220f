// Stand-in for the game's ClientLevel (the game cannot be had here): only what Squall calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * The world as the client sees it: the blocks placed in it (air elsewhere), biomes by area, the
 * weather, the clocks, the entities and the particles added. Heights and light are worked out
 * from the blocks.
 */
public class ClientLevel extends Level {
    /** The height of a column that holds nothing that blocks motion. */
    public static final int MIN_Y = -64;
    private static final long DAY = 24_000L;
    /** The day time of noon. */
    private static final long NOON = 6_000L;
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /** Stand-in only: each particle added, in order. */
    public final List<Particle> particles = new ArrayList<>();

    private final DimensionType dimensionType;
    /** The blocks placed, per column (x, z), by y. */
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    /** Worked-out MOTION_BLOCKING heights, per column; dropped when the column changes. */
    private final Map<Long, Integer> heights = new HashMap<>();
    /** Worked-out sky light, per block; dropped on any change. */
    private final Map<Long, Integer> skyLight = new HashMap<>();
    /** The light-giving blocks and their light. */
    private final Map<BlockPos, Integer> lamps = new HashMap<>();
    private final List<Area> areas = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private Biome defaultBiome = new Biome(0.8F, true);
    private float rain;
    private float thunder;
    private long gameTime;
    private long dayTime;

    /** A level with the overworld sky. */
    public ClientLevel() {
        this(DimensionType.Skybox.OVERWORLD);
    }

    public ClientLevel(DimensionType.Skybox skybox) {
        this.dimensionType = new DimensionType(skybox);
    }

    /** One particle as it was added. */
    public record Particle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** Biome over the columns x0..x1, z0..z1, corners included. */
    private record Area(int x0, int z0, int x1, int z1, Biome biome) {
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    // blocks

    public BlockState getBlockState(BlockPos pos) {
        return blockAt(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Stand-in only: places a block (air removes one). */
    public void setBlock(BlockPos pos, BlockState state) {
        long column = column(pos.getX(), pos.getZ());
        if (state.isAir()) {
            TreeMap<Integer, BlockState> blocks = columns.get(column);
            if (blocks != null) {
                blocks.remove(pos.getY());
            }
        } else {
            columns.computeIfAbsent(column, c -> new TreeMap<>()).put(pos.getY(), state);
        }
        heights.remove(column);
        skyLight.clear();
        if (state.getLightEmission() > 0) {
            lamps.put(pos.immutable(), state.getLightEmission());
        } else {
            lamps.remove(pos);
        }
    }

    /**
     * One above the highest block that blocks motion (something to bump into, or fluid), or
     * {@link #MIN_Y} for none: grass at y 63 under a torch gives 64, and leaves count.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heights.computeIfAbsent(column(x, z), c -> {
            TreeMap<Integer, BlockState> blocks = columns.get(c);
            if (blocks != null) {
                for (Map.Entry<Integer, BlockState> block : blocks.descendingMap().entrySet()) {
                    BlockState state = block.getValue();
                    if (!state.getCollisionShape(this, null).isEmpty() || !state.getFluidState().isEmpty()) {
                        return block.getKey() + 1;
                    }
                }
            }
            return MIN_Y;
        });
    }

    /** Whether nothing that blocks motion stands above. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    // light

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY
                ? skyLight(pos.getX(), pos.getY(), pos.getZ())
                : blockLight(pos);
    }

    /**
     * Sky light: what falls straight down here, or what comes in sideways from a spot it falls
     * to, one less per block crossed (up to 14 blocks, stopped by blocks that occlude). Under a
     * roof three blocks in from its open edge it is 15 - 3 = 12; in a closed room it is 0.
     */
    private int skyLight(int x, int y, int z) {
        if (blockAt(x, y, z).canOcclude()) {
            return 0;
        }
        Integer known = skyLight.get(key(x, y, z));
        if (known != null) {
            return known;
        }
        int light = fromAbove(x, y, z);
        for (Direction side : SIDES) {
            for (int d = 1; d < 15 - light; d++) {
                int nx = x + side.getStepX() * d;
                int nz = z + side.getStepZ() * d;
                if (blockAt(nx, y, nz).canOcclude()) {
                    break;
                }
                light = Math.max(light, fromAbove(nx, y, nz) - d);
            }
        }
        skyLight.put(key(x, y, z), light);
        return light;
    }

    /**
     * Sky light falling straight down to this block: 15, none under a block that occludes, one
     * less per leaves block and two less per fluid block above. Under two leaves it is 13.
     */
    private int fromAbove(int x, int y, int z) {
        TreeMap<Integer, BlockState> blocks = columns.get(column(x, z));
        if (blocks == null) {
            return 15;
        }
        int light = 15;
        for (BlockState above : blocks.tailMap(y, false).values()) {
            if (above.canOcclude()) {
                return 0;
            }
            if (above.is(BlockTags.LEAVES)) {
                light -= 1;
            }
            if (!above.getFluidState().isEmpty()) {
                light -= 2;
            }
        }
        return Math.max(0, light);
    }

    /** Block light: the brightest light-giving block's light less its distance in steps; a torch (14) three steps off gives 11. */
    private int blockLight(BlockPos pos) {
        int light = 0;
        for (Map.Entry<BlockPos, Integer> lamp : lamps.entrySet()) {
            BlockPos at = lamp.getKey();
            int steps = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY())
                    + Math.abs(at.getZ() - pos.getZ());
            light = Math.max(light, lamp.getValue() - steps);
        }
        return light;
    }

    // biomes

    public Holder<Biome> getBiome(BlockPos pos) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area area = areas.get(i);
            if (pos.getX() >= area.x0() && pos.getX() <= area.x1()
                    && pos.getZ() >= area.z0() && pos.getZ() <= area.z1()) {
                return new Holder<>(area.biome());
            }
        }
        return new Holder<>(defaultBiome);
    }

    /** Stand-in only: the biome of columns x0..x1, z0..z1 (corners included); later areas win. */
    public void setBiome(int x0, int z0, int x1, int z1, Biome biome) {
        areas.add(new Area(Math.min(x0, x1), Math.min(z0, z1), Math.max(x0, x1), Math.max(z0, z1), biome));
    }

    /** Stand-in only: the biome outside every area; at first warm (0.8) with rain. */
    public void setDefaultBiome(Biome biome) {
        defaultBiome = biome;
    }

    // weather and time

    public float getRainLevel(float partialTick) {
        return rain;
    }

    public float getThunderLevel(float partialTick) {
        return thunder;
    }

    /** Stand-in only: 0..1. */
    public void setRainLevel(float rain) {
        this.rain = rain;
    }

    /** Stand-in only: 0..1. */
    public void setThunderLevel(float thunder) {
        this.thunder = thunder;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Stand-in only: the time of day in ticks, a day being 24000 and noon 6000. */
    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public long getOverworldClockTime() {
        return dayTime;
    }

    /** The day's progress from noon, 0..1: day time 12000 (dusk) gives 0.25, 0 (dawn) gives 0.75. */
    public float getTimeOfDay(float partialTick) {
        double since = Math.floorMod(dayTime - NOON, DAY) + partialTick;
        return (float) (since / DAY % 1.0);
    }

    /** The sun's angle in radians, 0 at noon. */
    public float getSunAngle(float partialTick) {
        return getTimeOfDay(partialTick) * (float) (Math.PI * 2);
    }

    /** The moon's phase 0..7, one step a day. */
    public int getMoonPhase() {
        return (int) Math.floorMod(Math.floorDiv(dayTime, DAY), 8L);
    }

    /**
     * How bright the stars are, 0..0.5, rising as the sun sinks: none by day, 0.125 with the sun
     * on the horizon, 0.5 once it is well below.
     */
    public float getStarBrightness(float partialTick) {
        float sun = (float) Math.cos(getSunAngle(partialTick));
        return 0.5F * Math.max(0, Math.min(1, (0.1F - sun) * 2.5F));
    }

    /** One game tick: both clocks advance, entities move by their velocity, and removed ones go. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }

    // entities and particles

    /** Stand-in only: puts an entity (the player too) in the level. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableList(entities);
    }

    /** The entities of a class whose box shares space with the area and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T match = type.cast(entity);
                if (filter.test(match)) {
                    found.add(match);
                }
            }
        }
        return found;
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Particle(type, x, y, z, vx, vy, vz));
    }

    private BlockState blockAt(int x, int y, int z) {
        TreeMap<Integer, BlockState> blocks = columns.get(column(x, z));
        BlockState state = blocks == null ? null : blocks.get(y);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** A block's key: 26 bits of x, 26 of z, 12 of y. */
    private static long key(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }
}
