package dev.squall.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.LoggerFactory;

/**
 * Soft compatibility with other mods. Every hook below is found reflectively
 * and degrades to nothing.
 */
public final class Compat {
	/**
	 * Set on the first call, so the Iris lookup runs once even when it fails.
	 */
	private static boolean looked;
	private static Object irisApi;
	private static Method shaderPackInUse;
	private static Boolean particleRain;

	private static boolean hazeLooked;
	private static Method hazeSky;
	private static Method hazeView;
	private static Method[] hazeViewParts;
	private static Field[] hazeWeather;
	private static Method hazeTint;

	private Compat() {
	}

	/**
	 * Whether Particle Rain is installed. Squall then leaves the rain drops
	 * and their splashes to it.
	 */
	public static boolean particleRain() {
		// Null means not yet asked; the answer is then kept for the rest of the session.
		if (particleRain == null) {
			particleRain = modLoaded("particlerain");
			if (particleRain) {
				LoggerFactory.getLogger("squall")
						.info("Particle Rain found; Squall leaves the rain drops and splashes to it");
			}
		}

		return particleRain;
	}

	/**
	 * Whether a mod is present, asking Fabric first and then NeoForge or
	 * Forge, all by class name.
	 */
	static boolean modLoaded(String id) {
		// Any failure here, including a missing Fabric class, falls through to the Forge-style
		// lists.
		try {
			Class<?> fabric = Class.forName("net.fabricmc.loader.api.FabricLoader");
			Object loader = fabric.getMethod("getInstance").invoke(null);
			return (Boolean) fabric.getMethod("isModLoaded", String.class).invoke(loader, id);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
		}

		for (String name : new String[] {"net.neoforged.fml.ModList", "net.minecraftforge.fml.ModList"}) {
			try {
				Class<?> modList = Class.forName(name);
				Object list = modList.getMethod("get").invoke(null);
				// A null list is skipped so that the next loader is tried.
				if (list == null) {
					continue;
				}

				return (Boolean) modList.getMethod("isLoaded", String.class).invoke(list, id);
			} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
			}
		}
		return false;
	}

	/**
	 * Whether Iris is running a shader pack.
	 */
	public static boolean shaderPackInUse() {
		if (!looked) {
			looked = true;
			try {
				Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
				irisApi = api.getMethod("getInstance").invoke(null);
				shaderPackInUse = api.getMethod("isShaderPackInUse");
			} catch (ReflectiveOperationException | LinkageError ignored) {
				// With irisApi null, every later call returns false without looking again.
				irisApi = null;
			}
		}

		if (irisApi == null) {
			return false;
		}

		try {
			return (Boolean) shaderPackInUse.invoke(irisApi);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// One failed call turns the check off for good; later calls return false at once.
			irisApi = null;
			return false;
		}
	}

	// --- Haze ------------------------------------------------------------

	/**
	 * Haze's sky fog at height {@code y} as {r, g, b, horizon, zenith}, or
	 * null where Haze is absent or its hooks fail.
	 *
	 * <p>Where Haze offers no sky method, the values are computed from Haze's
	 * published fog view instead.
	 */
	public static float[] hazeSky(double y) {
		if (!hazeLooked) {
			hazeLooked = true;
			// Looked up once. Without Haze, hazeSky and hazeView stay null and every call returns
			// null.
			if (modLoaded("haze")) {
				try {
					hazeSky = Class.forName("dev.haze.client.FogState").getMethod("sky", double.class);
				} catch (ReflectiveOperationException | LinkageError e) {
					hazeSky = null;
					// The fallback is tried only when Haze is present but has no sky method.
					hazeFallback();
				}
			}
		}

		if (hazeSky == null) {
			return hazeView == null ? null : hazeComputed(y);
		}

		try {
			return (float[]) hazeSky.invoke(null, y);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// After a failed call, hazeView is still null (the fallback never ran), so later calls
			// return null.
			hazeSky = null;
			return null;
		}
	}

	private static void hazeFallback() {
		try {
			Class<?> state = Class.forName("dev.haze.client.FogState");
			Class<?> view = Class.forName("dev.haze.client.FogState$View");
			hazeView = state.getMethod("view", float.class);
			hazeViewParts = new Method[] {
					view.getMethod("density"), view.getMethod("scale"), view.getMethod("base"),
					view.getMethod("cave"), view.getMethod("water") };
			hazeWeather = new Field[] {
					state.getField("hour"), state.getField("rain"), state.getField("thunder") };
			hazeTint = Class.forName("dev.haze.core.Fog").getMethod("tint", float.class, float.class, float.class);
		} catch (ReflectiveOperationException | LinkageError e) {
			// If any hook is missing, the whole computed path is turned off, even where some hooks
			// resolved.
			hazeView = null;
		}
	}

	/** Haze's sky fog worked out from its view: the fog column toward the horizon and the zenith. */
	private static float[] hazeComputed(double y) {
		try {
			Object state = hazeView.invoke(null, 1.0F);
			float density = number(hazeViewParts[0].invoke(state));
			float water = number(hazeViewParts[4].invoke(state));
			// Thin fog or a mostly underwater view gives all zeros: no tint and no fog.
			if (density < 0.002F || water > 0.5F) {
				return new float[5];
			}

			float[] tint = (float[]) hazeTint.invoke(null,
					number(hazeWeather[0].get(null)), number(hazeWeather[1].get(null)),
					number(hazeWeather[2].get(null)));
			float k = density * 0.06F;
			float h0 = (float) y - number(hazeViewParts[2].invoke(state));
			// Kept at 0.5 or more, because column() divides by the scale.
			float scale = Math.max(number(hazeViewParts[1].invoke(state)), 0.5F);
			// The cave share of the view reduces the optical depth.
			float keep = 1.0F - number(hazeViewParts[3].invoke(state));
			// Opacity is 1 - exp(-depth), capped at 0.97 so the sky always shows a little. A depth
			// of 1 gives about 0.63. The horizon ray climbs 0.02 per block and the zenith ray 0.5,
			// both over 512 blocks.
			float horizon = Math.min(0.97F, 1.0F - (float) Math.exp(
					-column(k, h0, scale, 0.02F, 512.0F) * keep));
			float zenith = Math.min(0.97F, 1.0F - (float) Math.exp(
					-column(k, h0, scale, 0.5F, 512.0F) * keep));
			return new float[] {tint[0], tint[1], tint[2], horizon, zenith};
		} catch (ReflectiveOperationException | RuntimeException e) {
			hazeView = null;
			return null;
		}
	}

	private static float number(Object value) {
		return ((Number) value).floatValue();
	}

	/** Closed-form fog integral along a ray of slope {@code dy} and length {@code len}, fog thinning with height. */
	private static float column(float k, float h0, float scale, float dy, float len) {
		// Below this height the fog stops thickening and stays at exp(1.5) times the base density.
		float lowest = -1.5F * scale;
		float h1 = h0 + dy * len;
		// A nearly level ray uses its midpoint density, which avoids dividing by a tiny dy.
		if (Math.abs(dy * len) < 0.001F * scale) {
			return k * len * (float) Math.exp(-Math.max(0.5F * (h0 + h1), lowest) / scale);
		}

		// cut is the distance along the ray to where it crosses the lowest height, kept within 0
		// to len. low is the stretch spent below that height.
		float cut = Math.max(0.0F, Math.min(len, (lowest - h0) / dy));
		float low = dy > 0.0F ? cut : len - cut;
		// Exact integral of exp(-h/scale) over the part of the ray above the lowest height. The
		// clamped heights give that part zero weight.
		float high = scale * (float) (Math.exp(-Math.max(h0, lowest) / scale)
				- Math.exp(-Math.max(h1, lowest) / scale)) / dy;
		return k * ((float) Math.exp(1.5) * low + Math.max(high, 0.0F));
	}
}
