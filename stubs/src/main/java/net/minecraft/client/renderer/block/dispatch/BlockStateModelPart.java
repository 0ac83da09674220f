// Stand-in for the game's BlockStateModelPart (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** A model's quads: per side those on the block's boundary, and the rest unculled. */
public final class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled = culled;
        this.unculled = unculled;
    }

    /** The boundary quads of {@code side}; with null, the quads inside the block. */
    public List<BakedQuad> getQuads(Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
