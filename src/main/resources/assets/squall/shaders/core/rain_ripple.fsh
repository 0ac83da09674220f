#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// A ring spreading on water, blended with premultiplied alpha.
in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // uv spans -1..1 over the square and alpha carries the ring's age, 0..1: the ring grows
    // out to the edge as it fades. Example: at age 0.5 it sits halfway out, at alpha 0.25.
    float age = vertexColor.a;
    float ring = 1.0 - smoothstep(0.0, 0.08, abs(length(texCoord) - age));
    float alpha = 0.5 * ring * (1.0 - age);
    if (alpha < 0.004) discard;
    fragColor = vec4(vertexColor.rgb * alpha, alpha);
}
