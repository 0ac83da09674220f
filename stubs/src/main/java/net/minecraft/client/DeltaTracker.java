// Stand-in for the game's DeltaTracker (the game cannot be had here): only what Squall calls.
package net.minecraft.client;

/** How far the current frame sits between the last game tick and the next. */
public class DeltaTracker {
    private float partialTick;

    /** 0 right on a tick, 0.5 halfway to the next one. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    /** Stand-in only: the game loop sets the fraction before each frame. */
    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
