// Stand-in for the game's TagKey (the game cannot be had here): only what Squall calls.
package net.minecraft.tags;

/** A named group of blocks or fluids; a block or fluid lists the tags it carries. */
public final class TagKey<T> {
    private final String name;

    private TagKey(String name) {
        this.name = name;
    }

    public static <T> TagKey<T> create(String name) {
        return new TagKey<>(name);
    }

    @Override
    public String toString() {
        return "#" + name;
    }
}
