package dev.squall.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.biome.Biome;

/**
 * Morning dew. Whether a night is dewy is fixed by a hash of the night
 * index, one night in three. On those nights dew settles after dusk, then
 * dries off once the day begins; rain washes it away quickly. Only biomes
 * with precipitation that are not too hot grow dew.
 */
public final class Dew {
	private static final long DAY = 24_000L;
	private static final long DUSK = 12_000L;
	/** Ticks after dusk when dew starts to settle. */
	private static final float SETTLE_FROM = 1_500.0F;
	/** Ticks after dusk when dew is full. */
	private static final float SETTLE_TO = 7_000.0F;
	/** Ticks after dusk when the day, and drying, begins. */
	private static final float DRY_FROM = DUSK;
	/** Ticks the day takes to dry it. */
	private static final float DRY_TICKS = 1_800.0F;
	/** Largest change per client tick. */
	private static final float EASE = 0.004F;
	/** Taken off per tick while it rains. */
	private static final float WASH = 0.05F;
	/** Warmest base temperature that still grows dew. */
	private static final float HOTTEST = 0.95F;

	private static float amount;
	private static float glitter;

	private Dew() {
	}

	/** How dewy it is now, from 0 to 1. */
	public static float amount() {
		return amount;
	}

	/** Dew sparkle, scaled by how high the sun stands. */
	public static float glitter() {
		return glitter;
	}

	public static void reset() {
		amount = 0.0F;
		glitter = 0.0F;
	}

	/**
	 * Whether the night holding this time is dewy, decided by a mixing hash
	 * of its index alone: one night in three.
	 */
	public static boolean dewyNight(long time) {
		// Nights are counted from dusk, so one index covers a dusk and the day after it. floorDiv
		// keeps this true for negative times.
		long night = Math.floorDiv(time - DUSK, DAY);
		long h = night * 0x9E3779B97F4A7C15L;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		// floorMod keeps the remainder in 0 to 2 even when the hash is negative.
		return Math.floorMod(h, 3L) == 0L;
	}

	/** Where the amount is heading: settling through the night, then drying in the day. */
	public static float target(long time) {
		if (!dewyNight(time)) {
			return 0.0F;
		}

		// Phase 0 is dusk and 12000 is daybreak. Phase 4250 gives (4250 - 1500) / 5500 = 0.5.
		// Phase 12900 gives 1 - 900 / 1800 = 0.5.
		float phase = Math.floorMod(time - DUSK, DAY);
		if (phase >= DRY_FROM) {
			return Math.max(0.0F, 1.0F - (phase - DRY_FROM) / DRY_TICKS);
		}

		return Math.max(0.0F, Math.min(1.0F, (phase - SETTLE_FROM) / (SETTLE_TO - SETTLE_FROM)));
	}

	public static void tick(Minecraft mc, boolean fresh) {
		ClientLevel level = mc.level;
		if (level == null || mc.player == null) {
			reset();
			return;
		}

		Biome biome = level.getBiome(mc.player.blockPosition()).value();
		boolean fits = biome.hasPrecipitation() && biome.getBaseTemperature() <= HOTTEST;
		// Any rain at 0.02 or more sets the goal to 0.
		float goal = fits && StormState.rain < 0.02F ? target(Clock.time(level)) : 0.0F;
		if (fresh) {
			// A fresh start jumps straight to the goal instead of easing toward it.
			amount = goal;
		} else if (StormState.rain >= 0.02F) {
			amount = Math.max(0.0F, amount - WASH);
		} else if (goal < amount && Math.floorMod(Clock.time(level) - DUSK, DAY) >= DRY_FROM) {
			// By day, drying is taken at once rather than eased.
			amount = goal;
		} else {
			// At 0.004 per tick, going from empty to full dew takes 250 ticks.
			amount += Math.max(-EASE, Math.min(EASE, goal - amount));
		}

		// Full sparkle once sunHeight reaches 1/6. None at or below 0.
		float sun = Math.max(0.0F, Math.min(1.0F, StormState.sunHeight * 6.0F));
		glitter = amount * sun;
	}
}
