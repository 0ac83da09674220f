// Stand-in for the game's MapColor (the game cannot be had here): only what Squall calls.
package net.minecraft.world.level.material;

/** The colour a block shows on a map, as 0xRRGGBB. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor STONE = new MapColor(0x737373);
    public static final MapColor DIRT = new MapColor(0x8C6446);
    public static final MapColor GRASS = new MapColor(0x6E9E3A);
    public static final MapColor SAND = new MapColor(0xE6D9A0);
    public static final MapColor WATER = new MapColor(0x3A5ACF);
    public static final MapColor PLANT = new MapColor(0x2F7A1E);
    public static final MapColor WOOD = new MapColor(0x987A4C);
    public static final MapColor SNOW = new MapColor(0xF8F8F8);
    public static final MapColor METAL = new MapColor(0xA0A0A8);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
