// Stand-in for the game's KeyMapping (the game cannot be had here): only what Squall calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * A named key binding. The game queues each press as a click and the mod drains them with
 * {@link #consumeClick()}: two presses before the mod looks give two clicks.
 */
public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clicks;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Takes one queued click; false once none are left. */
    public boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    /** Stand-in only: the player presses the key once (whatever key it is bound to). */
    public void click() {
        clicks++;
    }

    /** The translation key of the binding's name, e.g. {@code key.squall.toggle}. */
    public String getName() {
        return name;
    }

    /** The translation key of the section it is listed under. */
    public String getCategory() {
        return category;
    }

    public boolean isUnbound() {
        return keyCode == InputConstants.UNKNOWN.getValue();
    }
}
