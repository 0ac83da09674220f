// Stand-in for the game's key-binds screen (the game cannot be had here): only what Squall calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists every key binding by name, one line each, with a Done button back to the screen before. */
public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
        // Lines 24 apart from y 32: the third binding sits at y 80.
        int y = 32;
        for (KeyMapping key : options.keyMappings) {
            StringWidget line = new StringWidget(310, 20, Component.translatable(key.getName()));
            line.setPosition(width / 2 - 155, y);
            addRenderableWidget(line);
            y += 24;
        }
        Button done = Button.builder(Component.translatable("gui.done"), button -> onClose()).width(200).build();
        done.setPosition(width / 2 - 100, y + 4);
        addRenderableWidget(done);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
