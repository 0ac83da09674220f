// Stand-in for the game's AbstractSliderButton (the game cannot be had here): only what Squall calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * A slider whose knob sits at {@code value}, 0 at the left end and 1 at the right. Clicking or
 * dragging moves the knob under the pointer, then the subclass applies the value and relabels.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** Half the knob's width: the knob's centre never comes closer than this to either end. */
    private static final int KNOB_HALF = 4;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Sets the label from {@code value}. */
    protected abstract void updateMessage();

    /** Hands {@code value} on to whatever the slider controls. */
    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        moveTo(mouseX);
    }

    /** The pointer drags the knob, with the button held, to {@code mouseX}. */
    public void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        moveTo(mouseX);
    }

    /**
     * The knob's centre runs from x + 4 to x + width - 4: on a 150 wide slider at x 0, the
     * pointer at 75 gives (75 - 4) / 142 = 0.5, and anything left of 4 gives 0.
     */
    private void moveTo(double mouseX) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, (mouseX - (getX() + KNOB_HALF)) / (getWidth() - 2 * KNOB_HALF)));
        if (value != old) {
            applyValue();
        }
        updateMessage();
    }
}
