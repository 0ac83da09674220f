package dev.squall.client;

import dev.squall.client.render.SkyPainter;
import dev.squall.config.SquallConfig;
import dev.squall.core.Puddles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Drips near the player while the ground is wet: drops hanging under the
 * edges of overhangs, and water running down wall faces. Points are sampled
 * around the player each tick and live for a while.
 */
public final class Drips {
	/** Half width of the sampling square around the player, in blocks. */
	private static final int REACH = 12;
	/** Column samples per tick. */
	private static final int TRIES = 12;
	/** Deepest overhang scanned, in blocks. */
	private static final int THICKEST = 4;
	/** Most live points. */
	private static final int MOST_POINTS = 96;
	/** Most live running points. */
	private static final int MOST_RUNS = 20;
	/**
	 * Deepest fall scanned under an overhang, and tallest wall a run may cover, in blocks.
	 */
	private static final int DEEPEST_FALL = 24;
	/** Seconds a point lives. */
	private static final double POINT_LIFE = 30.0;
	/** Blocks per second squared. */
	public static final double GRAVITY = 9.8;

	private static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * One drip point. {@code floor} is the water surface or ground top the
	 * drop lands on. {@code runs} marks water running down a wall face.
	 */
	public static final class Point {
		public final float x;
		public final float y;
		public final float z;
		public final float floor;
		public final boolean water;
		public final boolean hard;
		public final float light;
		public final float warm;
		public final boolean runs;
		public final boolean pour;

		/** When the point was made. */
		final double born;

		/** Seconds between drops. */
		final double period;

		/** Per-point offset, so drops do not fall in unison. */
		public final double phase;

		public long heard = Long.MIN_VALUE;
		public double nextHeard;

		Point(float x, float y, float z, float floor, boolean water, boolean hard,
				float light, float warm, boolean runs, boolean pour,
				double born, double period, double phase) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.floor = floor;
			this.water = water;
			this.hard = hard;
			this.light = light;
			this.warm = warm;
			this.runs = runs;
			this.pour = pour;
			this.born = born;
			this.period = period;
			this.phase = phase;
		}

		/**
		 * Whether this point pours as a stream: only pouring points, in heavy
		 * rain, with more than 0.3 blocks to fall.
		 */
		public boolean pouring() {
			return pour && StormState.rain > 0.45F && y - floor > 0.3F;
		}

		public double period() {
			return period;
		}

		/** Seconds since this point's current drop began (looping). */
		public double since(double time) {
			double p = period();
			// The second modulo keeps the result in [0, p) even when the sum is negative.
			return ((time + phase * p) % p + p) % p;
		}

		/** Index of the current drop. */
		public long drop(double time) {
			double p = period();
			// Steps up exactly when since() wraps back to 0.
			return (long) Math.floor((time + phase * p) / p);
		}

		/** How long this point holds its drop before it falls. */
		public double hang() {
			// At most 0.9 s, and never more than 45% of the period, so every drop has time to
			// fall.
			return Math.min(0.9, period() * 0.45);
		}

		/** The fall time for the height left to fall. */
		public double fall() {
			// Free fall t = sqrt(2h / g). A 2-block fall takes about 0.64 s. Gaps under 0.05
			// blocks still get a short fall.
			return Math.sqrt(2.0 * Math.max(0.05, y - floor) / GRAVITY);
		}
	}

	private static final List<Point> POINTS = new ArrayList<>();

	/** Drops let go so far. */
	private static int dripped;

	/** When the drops were last drawn (StormState.time). */
	private static double lastDrawn = -1.0e9;

	private Drips() {
	}

	/**
	 * Whether a drop from this point lands in a puddle rather than on the
	 * ground around it.
	 */
	public static boolean intoPuddle(Point p) {
		SquallConfig config = SquallClient.config();
		if (p.water || !config.wetGround() || StormState.puddles <= 0.05F) {
			return false;
		}

		float threshold = Puddles.threshold(
				StormState.puddles, config.puddles());
		if (!p.runs) {
			return Puddles.depth(p.x, p.z) > threshold + 0.03F;
		}

		// Running points are judged against the hollow's foot, with a lift
		// that eases out as the threshold rises.
		float[] hollow = Puddles.hollowThresholds(
				StormState.puddles, config.puddles());
		float foot = hollow[2] + 0.03F;
		// Smoothstep from a threshold of 0.8 to 1.02. The lift is 0.3 at 0.8 or below and 0 at
		// 1.02 or above. At 0.91, t = 0.5 and the lift is 0.15.
		float t = Math.max(0.0F, Math.min(1.0F, (threshold - 0.8F) / 0.22F));
		float lift = 0.3F * (1.0F - t * t * (3.0F - 2.0F * t));
		return Puddles.depth(p.x, p.z) + lift > foot;
	}

	/** Drops let go so far. */
	public static int dripped() {
		return dripped;
	}

	public static List<Point> points() {
		return POINTS;
	}

	/**
	 * Marks the drops as just drawn; vanilla drip particles stay off while
	 * they were drawn within the last two seconds.
	 */
	public static void drawn() {
		lastDrawn = StormState.time;
	}

	private static boolean drawnBySquall() {
		// The second test rejects a lastDrawn that lies ahead of the current time.
		return StormState.time - lastDrawn < 2.0 && StormState.time >= lastDrawn;
	}

	public static boolean active() {
		return SkyPainter.active() && SquallClient.config().wetGround()
				&& SquallClient.config().drips() && StormState.wetness >= 0.05F;
	}

	public static void tick(Minecraft mc) {
		ClientLevel level = mc.level;
		if (level == null || mc.player == null || !active()) {
			POINTS.clear();
			return;
		}

		// Nothing moves while the game is paused.
		if (mc.isPaused()) {
			// Returning before the aging pass keeps points from expiring during a pause.
			return;
		}

		double time = StormState.time;
		BlockPos at = mc.player.blockPosition();

		// Drop points that are too old, from the future, or too far away.
		Iterator<Point> old = POINTS.iterator();
		while (old.hasNext()) {
			Point p = old.next();
			double dx = p.x - at.getX();
			double dz = p.z - at.getZ();
			if (time - p.born > POINT_LIFE || time < p.born
					|| dx * dx + dz * dz > 256.0) {
				old.remove();
			}
		}

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int i = 0; i < TRIES && POINTS.size() < MOST_POINTS; i++) {
			int x = at.getX() + RANDOM.nextInt(REACH * 2 + 1) - REACH;
			int z = at.getZ() + RANDOM.nextInt(REACH * 2 + 1) - REACH;
			if (RANDOM.nextBoolean()) {
				find(level, pos, x, z, at.getY(), time);
			} else {
				findRun(level, pos, x, z, at.getY(), time);
			}
		}

		// When the drops are not being drawn, vanilla drip particles stand in
		// as each hanging drop lets go.
		if (!drawnBySquall()) {
			for (Point p : POINTS) {
				double since = p.since(time);
				// True only on the tick where since() crosses hang(). The 0.05 s window is one
				// tick at 20 ticks per second.
				if (!p.runs && since >= p.hang() && since - 0.05 < p.hang()) {
					level.addParticle(ParticleTypes.DRIPPING_WATER, p.x, p.y, p.z, 0.0, 0.0, 0.0);
				}
			}
		}

		// Count the drops that began this tick.
		for (Point p : POINTS) {
			// The same one-tick window counts each new drop once.
			if (!p.runs && p.since(time) < 0.05) {
				dripped++;
			}
		}
	}

	/**
	 * Looks for an overhang at this column and adds drip points along one
	 * open edge of its underside.
	 */
	private static void find(ClientLevel level, BlockPos.MutableBlockPos pos,
			int x, int z, int playerY, double time) {
		// The heightmap gives the first free y, so subtracting 1 gives the top block.
		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		pos.set(x, top, z);
		if (!solid(level, pos) || level.getBlockState(pos).is(BlockTags.LEAVES)) {
			return;
		}

		int bottom = top;
		// Walks down through at most five solid blocks. A thicker overhang leaves a solid block
		// below, and that is rejected next.
		while (top - bottom < THICKEST && solid(level, pos.set(x, bottom - 1, z))) {
			bottom--;
		}

		BlockState under = level.getBlockState(pos.set(x, bottom - 1, z));
		if (!under.getCollisionShape(level, pos).isEmpty() || !under.getFluidState().isEmpty()) {
			return;
		}

		if (Math.abs(bottom - playerY) > 16) {
			return;
		}

		// One side of the column, which must be open below the overhang.
		Direction edge = SIDES[RANDOM.nextInt(SIDES.length)];
		// The neighbouring column's highest block must lie below the underside, so the side is
		// open where the drop hangs.
		if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, x + edge.getStepX(),
				z + edge.getStepZ()) >= bottom) {
			return;
		}

		Biome biome = level.getBiome(pos).value();
		if (!biome.hasPrecipitation() || biome.getBaseTemperature() < 0.15F) {
			return;
		}

		// 0.45 sets the point 0.05 in from the block edge on that side.
		float edgeX = x + (edge.getStepX() != 0 ? 0.5F + 0.45F * edge.getStepX() : 0.5F);
		float edgeZ = z + (edge.getStepZ() != 0 ? 0.5F + 0.45F * edge.getStepZ() : 0.5F);

		// An edge that already drips needs no more points.
		for (Point p : POINTS) {
			if (!p.runs && Math.abs(p.x - edgeX) < 0.5F && Math.abs(p.z - edgeZ) < 0.5F
					&& Math.abs(p.y - bottom) < 0.5F) {
				return;
			}
		}

		// Fall to water, or to the top of the first block with a collision
		// shape; any other fluid ends the search.
		BlockState landing = null;
		float floor = 0;
		boolean water = false;
		for (int y = bottom - 1; y >= bottom - DEEPEST_FALL; y--) {
			pos.set(x, y, z);
			BlockState state = level.getBlockState(pos);
			if (state.getFluidState().is(FluidTags.WATER)) {
				landing = state;
				floor = y + state.getFluidState().getHeight(level, pos);
				water = true;
				break;
			}

			if (!state.getFluidState().isEmpty()) {
				return;
			}

			VoxelShape shape = state.getCollisionShape(level, pos);
			if (!shape.isEmpty()) {
				landing = state;
				floor = y + (float) shape.max(Direction.Axis.Y);
				// Light is read in the air above a solid landing. A water landing keeps pos on the
				// water block.
				pos.move(Direction.UP);
				break;
			}
		}

		if (landing == null) {
			return;
		}

		boolean hard = !water && !landing.is(BlockTags.DIRT) && !landing.is(BlockTags.SAND)
				&& !landing.is(BlockTags.LEAVES) && !landing.is(BlockTags.WOOL);
		// More points along the edge the harder it rains.
		float rain = StormState.rain;
		int spots = rain > 0.6F ? 3 : rain > 0.3F ? 2 : 1;
		for (int i = 0; i < spots && POINTS.size() < MOST_POINTS; i++) {
			// Spread along the edge, with some jitter.
			float along = spots == 1 ? 0.1F + RANDOM.nextFloat() * 0.8F
					: 0.12F + (i + 0.5F) / spots * 0.76F + (RANDOM.nextFloat() - 0.5F) * 0.12F;
			float px = edge.getStepX() != 0 ? edgeX : x + along;
			float pz = edge.getStepZ() != 0 ? edgeZ : z + along;
			add(level, pos, px, bottom, pz, floor, water, hard, false, time);
		}
	}

	/**
	 * Looks for a sturdy wall face at this column dropping to lower ground on
	 * one side, and adds a point where water runs down it.
	 */
	private static void findRun(ClientLevel level, BlockPos.MutableBlockPos pos,
			int x, int z, int playerY, double time) {
		if (StormState.rain < 0.2F || runs() >= MOST_RUNS) {
			return;
		}

		int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
		pos.set(x, top, z);
		BlockState wall = level.getBlockState(pos);
		if (!solid(level, pos) || wall.is(BlockTags.LEAVES)
				|| Math.abs(top - playerY) > 16) {
			return;
		}

		Direction edge = SIDES[RANDOM.nextInt(SIDES.length)];
		int nx = x + edge.getStepX();
		int nz = z + edge.getStepZ();
		int below = level.getHeight(Heightmap.Types.MOTION_BLOCKING, nx, nz) - 1;
		// There must be a drop to lower ground on that side, and no taller than DEEPEST_FALL.
		if (below >= top || top - below > DEEPEST_FALL) {
			return;
		}

		// One-block steps mostly get no run.
		if (top - below == 1 && RANDOM.nextFloat() < 0.75F) {
			return;
		}

		// The whole face down to the lower ground must be sturdy.
		for (int y = below + 1; y <= top; y++) {
			pos.set(x, y, z);
			if (!level.getBlockState(pos).isFaceSturdy(level, pos, edge)) {
				return;
			}
		}

		Biome biome = level.getBiome(pos).value();
		if (!biome.hasPrecipitation() || biome.getBaseTemperature() < 0.15F) {
			return;
		}

		float along = 0.15F + RANDOM.nextFloat() * 0.7F;
		// 0.515 sets the point just outside the wall face.
		float px = x + (edge.getStepX() != 0 ? 0.5F + 0.515F * edge.getStepX() : along);
		float pz = z + (edge.getStepZ() != 0 ? 0.5F + 0.515F * edge.getStepZ() : along);

		// One run per stretch of face.
		for (Point p : POINTS) {
			if (p.runs && Math.abs(p.x - px) < 0.6F && Math.abs(p.z - pz) < 0.6F
					&& Math.abs(p.floor - below) < 1.5F) {
				return;
			}
		}

		// Land on water, or on the collision top of the lower ground.
		pos.set(nx, below, nz);
		BlockState floor = level.getBlockState(pos);
		if (floor.getFluidState().is(FluidTags.WATER)) {
			float surface = below + floor.getFluidState().getHeight(level, pos);
			// add() lowers y by 0.02, so runs start 0.03 above their floor.
			add(level, pos.above(), px, surface + 0.05F, pz,
					surface, true, false, true, time);
			return;
		}

		VoxelShape shape = floor.getCollisionShape(level, pos);
		if (!floor.getFluidState().isEmpty() || shape.isEmpty()) {
			return;
		}

		float surface = below + (float) shape.max(Direction.Axis.Y);
		boolean hard = !floor.is(BlockTags.DIRT) && !floor.is(BlockTags.SAND)
				&& !floor.is(BlockTags.WOOL);
		add(level, pos.above(), px, surface + 0.05F, pz,
				surface, false, hard, true, time);
	}

	/** Running points currently held. */
	private static int runs() {
		int n = 0;
		for (Point p : POINTS) {
			if (p.runs) {
				n++;
			}
		}
		return n;
	}

	/** Adds a point at {@code y}, lit by the light at {@code lightAt}. */
	private static void add(ClientLevel level, BlockPos lightAt, float x, float y,
			float z, float floor, boolean water, boolean hard, boolean runs, double time) {
		int packed = Light.at(level, lightAt);
		float day = Light.day();
		float light = Light.bright(packed, day);
		float warm = Light.warm(packed, day);
		// Drops come faster the wetter it is and the harder it rains; running
		// water faster still.
		double period = (0.7 + RANDOM.nextDouble() * 2.3)
				/ Math.max(0.15, StormState.wetness * (0.5 + 0.5 * StormState.rain));
		if (runs) {
			period = (0.22 + RANDOM.nextDouble() * 0.3)
					/ Math.max(0.3, StormState.rain);
		}
		// About a third of the hanging points may pour.
		boolean pour = !runs && RANDOM.nextFloat() < 0.35F;
		// The point sits 0.02 below the given y.
		POINTS.add(new Point(x, y - 0.02F, z, floor, water, hard,
				light, warm, runs, pour,
				time, period, RANDOM.nextDouble()));
	}

	private static boolean solid(ClientLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// Solid means not air, holding no fluid, and having a collision shape.
		return !state.isAir() && state.getFluidState().isEmpty()
				&& !state.getCollisionShape(level, pos).isEmpty();
	}
}
