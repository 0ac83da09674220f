#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// The box round the camera that the storm sky is painted on.
in vec3 Position;

// The way from the camera to this point of the box, in world axes, as the sun's direction is.
out vec3 direction;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    direction = Position;
}
