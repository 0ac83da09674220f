#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// A bead of water hanging from a ledge, or falling from it.
in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Hanging beads have u in 9..11 and falling ones -1..1; either way x runs -1..1 across.
    float x = texCoord.x > 5.0 ? texCoord.x - 10.0 : texCoord.x;
    // v is the height above the centre in radii: round below the centre, a neck tapering
    // above it. Example: at v 1 the neck is half as wide as the bead.
    float y = texCoord.y;
    float d = y < 0.0 ? length(vec2(x, y)) : abs(x) * (1.0 + y);
    float alpha = vertexColor.a * (1.0 - smoothstep(0.7, 1.0, d));
    if (alpha < 0.004) discard;
    fragColor = vec4(vertexColor.rgb, alpha);
}
