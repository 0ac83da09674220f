package dev.squall.client.render;

/** Writes vertices into a quad mesh being built. */
public interface MeshWriter {
	/**
	 * Position only, for untextured meshes.
	 */
	void vertex(float x, float y, float z);

	/**
	 * Textured meshes need this form to fill uv and colour.
	 */
	void vertex(float x, float y, float z, float u, float v, float red, float green, float blue, float alpha);
}
