// Stand-in for the game's plain text component (the game cannot be had here): only what Squall calls.
package net.minecraft.network.chat;

/** Text shown as written. */
record LiteralComponent(String text) implements Component {

    @Override
    public String getString() {
        return text;
    }
}
