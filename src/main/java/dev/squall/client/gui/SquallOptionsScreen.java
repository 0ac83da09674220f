package dev.squall.client.gui;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A settings screen laid out as lines from the top: section headers across the full width and
 * rows of two 150 wide widgets, then a Done button that returns to the screen before.
 */
public abstract class SquallOptionsScreen extends Screen {
    private static final int COLUMN = 150;
    private static final int ROW = 20;
    /** Space between columns and between lines. */
    private static final int GAP = 4;
    /** First line's y, below the title. */
    private static final int TOP = 32;

    /** Where Done and Escape lead; null returns to the world. */
    protected final Screen lastScreen;
    protected final Options options;
    /** The y of the next line. */
    private int nextY;

    protected SquallOptionsScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /** Adds the headers and rows, top to bottom. Runs each time the screen opens. */
    protected abstract void addOptions();

    @Override
    protected void init() {
        nextY = TOP;
        addOptions();
        Button done = Button.builder(Component.translatable("gui.done"), button -> onClose()).width(200).build();
        done.setPosition(width / 2 - 100, nextY + GAP);
        addRenderableWidget(done);
    }

    /** A section title across both columns. */
    protected void addHeader(Component text) {
        StringWidget header = new StringWidget(2 * COLUMN + GAP, ROW, text);
        header.setPosition(left(), nextY);
        addRenderableWidget(header);
        nextY += ROW + GAP;
    }

    /**
     * Two widgets side by side; a null right leaves that cell empty. On the 854 wide window the
     * left column starts at x 275 and the right one at 429.
     */
    protected void addRow(AbstractWidget left, AbstractWidget right) {
        left.setPosition(left(), nextY);
        addRenderableWidget(left);
        if (right != null) {
            right.setPosition(left() + COLUMN + GAP, nextY);
            addRenderableWidget(right);
        }
        nextY += ROW + GAP;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    /** The left column's x: the two columns and their gap centred on the screen. */
    private int left() {
        return width / 2 - COLUMN - GAP / 2;
    }
}
