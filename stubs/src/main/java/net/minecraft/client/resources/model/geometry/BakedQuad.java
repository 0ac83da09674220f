// Stand-in for the game's BakedQuad (the game cannot be had here): only what Squall calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** One textured face: four corners in block units (0..1) with their packed atlas UVs. */
public final class BakedQuad {
    /** The quad's sprite and whether the block's colour tints it. */
    public record MaterialInfo(TextureAtlasSprite sprite, boolean isTinted) {
    }

    private final Vector3fc[] positions;
    private final long[] packedUVs;
    private final Direction direction;
    private final MaterialInfo materialInfo;

    public BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
        this.positions = positions;
        this.packedUVs = packedUVs;
        this.direction = direction;
        this.materialInfo = materialInfo;
    }

    public Direction direction() {
        return direction;
    }

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    /** Packed as UVPair.pack does. */
    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }
}
