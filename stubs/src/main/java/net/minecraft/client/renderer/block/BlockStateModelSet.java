// Stand-in for the game's BlockStateModelSet (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The block models, baked on first request from each state's shape: every box gives six quads
 * in the block's own sprite.
 */
public final class BlockStateModelSet {
    /** The sprite a block's particles use. */
    public record ParticleMaterial(TextureAtlasSprite sprite) {
    }

    /** How close to 0 or 1 a face must lie to count as on the block's boundary. */
    private static final double EDGE = 1.0e-6;

    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, BlockStateModelSet::bake);
    }

    public ParticleMaterial getParticleMaterial(BlockState state) {
        return new ParticleMaterial(TextureAtlas.blockSprite(state.getBlock()));
    }

    /**
     * A face on the block's boundary is culled by its side; the others are unculled. A bottom slab
     * (0..1, 0..0.5, 0..1) gives boundary quads for every side but up, and its up quad unculled.
     */
    private static BlockStateModel bake(BlockState state) {
        TextureAtlasSprite sprite = TextureAtlas.blockSprite(state.getBlock());
        // Grass and leaves take the colour of the biome they grow in.
        boolean tinted = state.is(BlockTags.LEAVES) || state.is(Blocks.GRASS_BLOCK);
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, tinted);
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        List<BakedQuad> unculled = new ArrayList<>();
        for (AABB box : state.getShape(null, null).toAabbs()) {
            for (Direction side : Direction.values()) {
                boolean boundary = switch (side) {
                    case DOWN -> box.minY <= EDGE;
                    case UP -> box.maxY >= 1 - EDGE;
                    case NORTH -> box.minZ <= EDGE;
                    case SOUTH -> box.maxZ >= 1 - EDGE;
                    case WEST -> box.minX <= EDGE;
                    case EAST -> box.maxX >= 1 - EDGE;
                };
                BakedQuad quad = quad(box, side, material);
                if (boundary) {
                    culled.computeIfAbsent(side, s -> new ArrayList<>()).add(quad);
                } else {
                    unculled.add(quad);
                }
            }
        }
        return new BlockStateModel(List.of(new BlockStateModelPart(culled, unculled)));
    }

    /** The box's face on {@code side}, corners counter-clockwise seen from outside. */
    private static BakedQuad quad(AABB box, Direction side, BakedQuad.MaterialInfo material) {
        float x0 = (float) box.minX;
        float y0 = (float) box.minY;
        float z0 = (float) box.minZ;
        float x1 = (float) box.maxX;
        float y1 = (float) box.maxY;
        float z1 = (float) box.maxZ;
        float[][] corners = switch (side) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        TextureAtlasSprite sprite = material.sprite();
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            float[] c = corners[i];
            positions[i] = new Vector3f(c[0], c[1], c[2]);
            float[] st = onFace(side, c[0], c[1], c[2]);
            uvs[i] = UVPair.pack(sprite.getU0() + st[0] * (sprite.getU1() - sprite.getU0()),
                    sprite.getV0() + st[1] * (sprite.getV1() - sprite.getV0()));
        }
        return new BakedQuad(positions, uvs, side, material);
    }

    /**
     * Where a point lies on its face, 0..1 from the sprite's top-left: across to the right, then
     * down. On the north side, x 1 is the left edge, so the corner (1, 1, 0) maps to (0, 0).
     */
    private static float[] onFace(Direction side, float x, float y, float z) {
        return switch (side) {
            case DOWN -> new float[] {x, 1 - z};
            case UP -> new float[] {x, z};
            case NORTH -> new float[] {1 - x, 1 - y};
            case SOUTH -> new float[] {x, 1 - y};
            case WEST -> new float[] {z, 1 - y};
            case EAST -> new float[] {1 - z, 1 - y};
        };
    }
}
