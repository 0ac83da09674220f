// Stand-in for the renderer's BlendFunction (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

/** Result = source × {@code source} factor + destination × {@code destination} factor. */
public record BlendFunction(BlendFactor source, BlendFactor destination) {
    public static final BlendFunction ADDITIVE = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE);
    public static final BlendFunction TRANSLUCENT =
            new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
    /** The source colour already carries its alpha, so it is added as it is. */
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA =
            new BlendFunction(BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
}
