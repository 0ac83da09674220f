#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// A falling drop as a soft streak.
in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // u runs -1..1 across the streak and v from 0 at the tail to 1 at the head: the edges are
    // soft and the tail is a quarter as strong as the head.
    float across = 1.0 - texCoord.x * texCoord.x;
    float along = 0.25 + 0.75 * texCoord.y;
    float alpha = vertexColor.a * across * along;
    if (alpha < 0.004) discard;
    fragColor = vec4(vertexColor.rgb, alpha);
}
