// Stand-in for the game's translatable component (the game cannot be had here): only what Squall calls.
package net.minecraft.network.chat;

import java.util.Locale;

/** A translation key with arguments, resolved each time it is read. */
final class TranslatableComponent implements Component {
    private final String key;
    private final Object[] args;

    TranslatableComponent(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        String format = Translations.get(key);
        // A key no lang file knows reads as the key itself, like the game shows it.
        if (format == null) {
            return key;
        }
        // Only text with arguments is formatted, so a plain "100%" entry stays as written.
        // options.generic_value "%s: %s" with (Strength, 100%) gives "Strength: 100%".
        if (args.length == 0) {
            return format;
        }
        Object[] text = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        return String.format(Locale.ROOT, format, text);
    }
}
