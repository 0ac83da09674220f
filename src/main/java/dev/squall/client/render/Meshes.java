package dev.squall.client.render;

import java.util.function.Consumer;

/** Creates meshes and closes them through raw GL or the GPU backend, whichever owns the buffer. */
public final class Meshes {
	private Meshes() {
	}

	public static GpuMesh mesh(String name, boolean textured, int vertices, Consumer<MeshWriter> fill) {
		return Gpu.mesh(name, textured, vertices, fill);
	}

	public static void close(GpuMesh mesh) {
		// Buffers made through RawGl must be closed by RawGl. Everything else, including null,
		// goes to Gpu.close, which ignores null.
		if (mesh != null && mesh.handle instanceof RawGl.Buffer) RawGl.close(mesh);
		else Gpu.close(mesh);
	}
}
