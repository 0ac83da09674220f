package dev.squall.client;

import net.minecraft.world.level.Level;

/**
 * The clock every time-of-day grade reads, taken from the overworld clock.
 */
public final class Clock {
	private Clock() {
	}

	/**
	 * Every dimension reads the overworld clock, so all time-of-day grades share one time.
	 */
	public static long time(Level level) {
		return level.getOverworldClockTime();
	}
}
