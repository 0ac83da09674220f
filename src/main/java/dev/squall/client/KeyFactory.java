package dev.squall.client;

import net.minecraft.client.KeyMapping;

/** Makes Squall's key bindings, all listed in Squall's own section of the controls. */
public final class KeyFactory {

    /** Translation key of the section the bindings are listed under. */
    private static final String CATEGORY = "key.categories.squall";

    private KeyFactory() {
    }

    /**
     * A binding named by a translation key. A key code of -1 ({@code InputConstants.UNKNOWN})
     * leaves it unbound until the player picks a key.
     */
    public static KeyMapping create(String nameKey, int keyCode) {
        return new KeyMapping(nameKey, keyCode, CATEGORY);
    }
}
