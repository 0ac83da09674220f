#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// The full-screen quad: its corners are already in clip space, -1..1.
in vec3 Position;

// 0..1 over the screen: corner (-1, -1) reads texel (0, 0).
out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
