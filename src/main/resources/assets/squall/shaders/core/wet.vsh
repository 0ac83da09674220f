#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Meshes laid over the world: wet ground, window sheets and wave rings. ModelOffset carries
// other values for these passes, so it does not move the vertices.
in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec3 viewPos;
out vec2 texCoord;
out vec4 vertexColor;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * view;
    viewPos = view.xyz;
    texCoord = UV0;
    vertexColor = Color;
}
