// Stand-in for the renderer's per-draw uniforms (the game cannot be had here): only what Squall calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Writes each draw's transform block into a buffer of its own. */
public final class DynamicUniforms {
    /**
     * Little-endian floats: the model-view matrix at byte 0 (column by column), the colour at 64,
     * the offset at 80 (padded to four floats), the extra matrix at 96.
     */
    public static final int TRANSFORM_BYTES = 160;

    /** Copies the four values, so later changes to the caller's objects are not seen. */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color, Vector3fc offset, Matrix4fc extra) {
        ByteBuffer bytes = ByteBuffer.allocate(TRANSFORM_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        putMatrix(bytes, modelView);
        bytes.putFloat(color.x()).putFloat(color.y()).putFloat(color.z()).putFloat(color.w());
        bytes.putFloat(offset.x()).putFloat(offset.y()).putFloat(offset.z()).putFloat(0.0f);
        putMatrix(bytes, extra);
        bytes.flip();
        return RenderSystem.getDevice().createBuffer(() -> "DynamicTransforms", 0, bytes).slice();
    }

    /** Sixteen floats, column by column; written by hand, since JOML's own writer wants direct buffers. */
    static void putMatrix(ByteBuffer bytes, Matrix4fc matrix) {
        for (float value : matrix.get(new float[16])) {
            bytes.putFloat(value);
        }
    }
}
