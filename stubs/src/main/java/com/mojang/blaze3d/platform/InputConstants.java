// Stand-in for the game's InputConstants (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.platform;

/** Key codes. */
public final class InputConstants {
    /** No key: a mapping with this code is unbound. */
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    /** One key of the keyboard, by its code. */
    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
