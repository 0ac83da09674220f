// Stand-in for NeoForge's RenderLevelStageEvent (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** Posted on the game bus at each stage of drawing the world in a frame. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final ClientLevel level;
    private final Matrix4f modelViewMatrix;
    private final Matrix4f projectionMatrix;
    private final Vec3 cameraPosition;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, ClientLevel level, Matrix4f modelViewMatrix,
                                 Matrix4f projectionMatrix, Vec3 cameraPosition, float partialTick) {
        this.stage = stage;
        this.level = level;
        this.modelViewMatrix = modelViewMatrix;
        this.projectionMatrix = projectionMatrix;
        this.cameraPosition = cameraPosition;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public ClientLevel getLevel() {
        return level;
    }

    /** The camera's rotation, world-relative positions taken from the camera. */
    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public Vec3 getCameraPosition() {
        return cameraPosition;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** When in the frame the event comes. */
    public enum Stage {
        /** The sky, sun, moon and stars are drawn; the world is not yet. */
        AFTER_SKY,
        /** The whole world is drawn. */
        AFTER_LEVEL
    }
}
