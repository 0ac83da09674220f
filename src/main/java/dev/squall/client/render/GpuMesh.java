/*
 * Holds a mesh's name, vertex layout flag and vertex count; Gpu.mesh fills handle and Gpu.close
 * clears it.
 */
package dev.squall.client.render;

/** Owns one uploaded static quad buffer. */
public final class GpuMesh {
	public final String name;
	public final boolean textured;
	public final int vertices;
	public Object handle;

	public GpuMesh(String name, boolean textured, int vertices) {
		this.name = name;
		this.textured = textured;
		this.vertices = vertices;
	}
}
