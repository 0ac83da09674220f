#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Camera-relative quads of drops, splashes, rings and drips.
in vec3 Position;
in vec2 UV0;
in vec4 Color;

out vec2 texCoord;
// Passed as written: for splashes and rings its alpha carries the age, not an opacity.
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord = UV0;
    vertexColor = Color;
}
