// Stand-in for the game's Screen (the game cannot be had here): only what Squall calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** A menu shown over the world. Its widgets are built in {@link #init()} each time it opens. */
public abstract class Screen {
    protected final Component title;
    /** Set when the screen opens. */
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called by the game as the screen opens: drops the old widgets and builds them again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    /** Adds this screen's widgets. */
    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    /** Leaves the screen for the world; a screen with a parent returns there instead. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called as the screen closes. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
