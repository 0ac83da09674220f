package dev.squall.client.render;

import java.util.function.Consumer;

/** Creates meshes and closes them through the GPU backend. */
public final class Meshes {
	private Meshes() {
	}

	public static GpuMesh mesh(String name, boolean textured, int vertices, Consumer<MeshWriter> fill) {
		return Gpu.mesh(name, textured, vertices, fill);
	}

	public static void close(GpuMesh mesh) {
		// Gpu.close ignores null.
		Gpu.close(mesh);
	}
}
