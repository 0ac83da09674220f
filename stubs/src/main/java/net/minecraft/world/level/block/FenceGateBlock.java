// Stand-in for the game's FenceGateBlock (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.block;

/** A fence gate, closed; its shape comes from its properties. */
public class FenceGateBlock extends Block {
    public FenceGateBlock(String name, Properties properties) {
        super(name, properties);
    }
}
