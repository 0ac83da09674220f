// Stand-in for the game's TextureAtlas (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** The block atlas: a grid of 32 × 32 cells of 16 pixels, one cell per block. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /** Cells per side. */
    public static final int CELLS = 32;
    /** Pixels per cell side. */
    public static final int CELL_SIZE = 16;
    /** Pixels per atlas side: 512. */
    public static final int SIZE = CELLS * CELL_SIZE;

    /** Each block's sprite, in the order blocks were first asked for. */
    private static final Map<Block, TextureAtlasSprite> SPRITES = new HashMap<>();

    public TextureAtlas(Identifier location) {
        super(RenderSystem.getDevice().createTexture(location.toString(), GpuFormat.RGBA8_UNORM, SIZE, SIZE));
    }

    /**
     * The block's cell, the next free one on first use, filled row by row: the 34th block gets
     * column 1 of row 1, u 1/32 to 2/32 and v 1/32 to 2/32.
     */
    public static TextureAtlasSprite blockSprite(Block block) {
        return SPRITES.computeIfAbsent(block, b -> {
            int index = SPRITES.size();
            if (index >= CELLS * CELLS) {
                throw new IllegalStateException("the block atlas is full");
            }
            float u = (float) (index % CELLS) / CELLS;
            float v = (float) (index / CELLS) / CELLS;
            return new TextureAtlasSprite(u, v, u + 1.0f / CELLS, v + 1.0f / CELLS);
        });
    }
}
