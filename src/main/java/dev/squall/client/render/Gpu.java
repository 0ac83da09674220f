/*
 * Turns GpuPipeline descriptions into compiled render pipelines and GpuMesh descriptions into
 * uploaded vertex buffers, then issues indexed quad draws into a render pass. The library objects
 * are kept as plain Object handles on those descriptors and cast back here. ready must run before
 * draw, because draw reads the pipeline handle that ready builds. mesh fills a buffer through a
 * MeshWriter callback and uploads it once; close releases that buffer.
 */
package dev.squall.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Builds pipelines through {@code RenderPipeline.builder(...)}, fetches the compiled form from
 * {@code RenderSystem}, and draws meshes in a {@link RenderPass}.
 */
public final class Gpu {
	/**
	 * With these factors the result is source times destination plus zero, so this blend only
	 * darkens what is already drawn.
	 */
	private static final BlendFunction MULTIPLY = new BlendFunction(BlendFactor.DST_COLOR, BlendFactor.ZERO);

	private Gpu() {
	}

	/**
	 * Every shader and pipeline lives under the squall namespace, so "core/rain" becomes
	 * squall:core/rain.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("squall", path);
	}

	private static BlendFunction blend(GpuPipeline.Blend blend) {
		return switch (blend) {
			case ADDITIVE -> BlendFunction.ADDITIVE;
			case MULTIPLY -> MULTIPLY;
			case TRANSLUCENT -> BlendFunction.TRANSLUCENT;
			case PREMULTIPLIED -> BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
		};
	}

	/**
	 * Textured meshes carry position, UV and colour per vertex, while others carry position only,
	 * so the MeshWriter overload used must match this flag.
	 */
	private static VertexFormat format(boolean textured) {
		return textured ? DefaultVertexFormat.POSITION_TEX_COLOR : DefaultVertexFormat.POSITION;
	}

	/** Builds the pipeline on first use and returns {@code true} once it is compiled. */
	@SuppressWarnings("deprecation")
	public static boolean ready(GpuPipeline pipeline) {
		// The pipeline is built once and cached on the descriptor; later calls only ask whether it
		// has compiled yet.
		if (pipeline.handle == null) {
			RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
					.withBindGroupLayout(BindGroupLayouts.PROJECTION)
					.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
					.withLocation(id("pipeline/" + pipeline.name))
					.withVertexShader(id("core/" + pipeline.vertex))
					.withFragmentShader(id("core/" + pipeline.fragment))
					.withColorTargetState(new ColorTargetState(blend(pipeline.blend)))
					.withVertexBinding(0, format(pipeline.textured))
					.withPrimitiveTopology(PrimitiveTopology.QUADS)
					.withCull(false);
			// Only pipelines flagged for depth get a depth test, using GREATER_THAN_OR_EQUAL; the
			// rest draw over everything.
			if (pipeline.depth) builder.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false));
			pipeline.handle = builder.build();
		}
		// Compilation may still be pending, so this can return false for a while and the caller
		// just tries again later.
		return RenderSystem.getCompiledPipelineNullable((RenderPipeline) pipeline.handle) != null;
	}

	/** Draws {@code mesh} with {@code pipeline} under one model transform per call. */
	@SuppressWarnings("deprecation")
	public static void draw(
			Object frame,
			GpuPipeline pipeline,
			GpuMesh mesh,
			int indexCount,
			int baseVertex,
			Matrix4f modelView,
			Vector4f color,
			Vector3f offset,
			Matrix4f extra) {
		RenderPass pass = (RenderPass) frame;
		CompiledRenderPipeline compiled = RenderSystem.getCompiledPipelineNullable((RenderPipeline) pipeline.handle);
		// Quads use a shared sequential index buffer instead of a per-mesh one, requested here for
		// indexCount indices.
		RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		// The four transform values go into dynamic uniform storage, and the slice is bound as
		// DynamicTransforms to match the layout added in ready.
		GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(modelView, color, offset, extra);
		pass.setPipeline(compiled);
		RenderSystem.bindDefaultUniforms(pass);
		pass.setUniform("DynamicTransforms", transforms);
		pass.setVertexBuffer(0, ((GpuBuffer) mesh.handle).slice());
		pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
		// baseVertex shifts where indices start in the mesh, so one buffer can hold several shapes
		// drawn by separate calls.
		pass.drawIndexed(indexCount, 1, 0, baseVertex, 0);
	}

	/** Uploads one static quad mesh into a GPU buffer. */
	public static GpuMesh mesh(String name, boolean textured, int vertices, Consumer<MeshWriter> fill) {
		GpuMesh mesh = new GpuMesh(name, textured, vertices);
		VertexFormat format = format(textured);
		// The buffer is sized exactly, with room for at least four vertices, so fill should write
		// no more than the declared vertex count.
		try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(format.getVertexSize() * Math.max(4, vertices))) {
			BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, format);
			fill.accept(new MeshWriter() {
				@Override
				public void vertex(float x, float y, float z) {
					builder.addVertex(x, y, z);
				}

				@Override
				public void vertex(float x, float y, float z, float u, float v, float red, float green, float blue, float alpha) {
					builder.addVertex(x, y, z).setUv(u, v).setColor(red, green, blue, alpha);
				}
			});
			// The built mesh data is freed when this block ends, after its vertices have been
			// copied into the GPU buffer.
			try (MeshData data = builder.buildOrThrow()) {
				mesh.handle = RenderSystem.getDevice().createBuffer(() -> name, 32, data.vertexBuffer());
			}
		}
		return mesh;
	}

	public static void close(GpuMesh mesh) {
		// A null mesh or one already closed does nothing, and clearing the handle keeps a second
		// close from closing the buffer twice.
		if (mesh != null && mesh.handle != null) {
			((GpuBuffer) mesh.handle).close();
			mesh.handle = null;
		}
	}
}
