// Stand-in for the game's TallGrassBlock (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

/** Short grass, a plant with no collision. */
public class TallGrassBlock extends Block {
    public TallGrassBlock(String name, Properties properties) {
        super(name, properties);
    }
}
