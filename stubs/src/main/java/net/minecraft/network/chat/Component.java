// Stand-in for the game's Component (the game cannot be had here): only what Squall calls.
package net.minecraft.network.chat;

/** A piece of text shown to the player: plain, or a translation key with arguments. */
public interface Component {

    /** The text as the player reads it, translation keys resolved in English. */
    String getString();

    static Component translatable(String key) {
        return new TranslatableComponent(key, new Object[0]);
    }

    /** A translation whose {@code %s} / {@code %1$s} slots take the arguments, Components read as text. */
    static Component translatable(String key, Object... args) {
        return new TranslatableComponent(key, args);
    }

    static Component literal(String text) {
        return new LiteralComponent(text);
    }

    static Component empty() {
        return new LiteralComponent("");
    }
}
