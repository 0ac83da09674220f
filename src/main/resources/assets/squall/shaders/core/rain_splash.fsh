#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// A splash: droplets thrown up where a drop lands.
in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // The colour carries the light, a seed, 1 on hard ground and the age (0..1), not a colour.
    float light = vertexColor.r;
    float seed = vertexColor.g;
    float hard = vertexColor.b;
    float age = vertexColor.a;
    // uv spans -1..1 across and 0..1 up the quad, which is 0.5 blocks wide and 0.4 high, so
    // this scale measures in blocks.
    vec2 blocks = vec2(0.25, 0.4);
    float alpha = 0.0;
    for (int i = 0; i < 5; i++) {
        float pick = fract(seed * 13.7 + float(i) * 0.618);
        // Each droplet flies out to its side and rises and falls on a parabola, higher on hard
        // ground. Example: pick 0.5 at age 0.5 on hard ground tops out at v 0.675, 0.27 blocks.
        vec2 at = vec2((pick * 2.0 - 1.0) * (0.3 + 0.7 * age),
                4.0 * age * (1.0 - age) * (0.4 + 0.5 * hard) * (0.5 + 0.5 * pick));
        float r = length((texCoord - at) * blocks);
        alpha = max(alpha, 1.0 - smoothstep(0.012, 0.025, r));
    }
    alpha *= 0.8 * (1.0 - age);
    if (alpha < 0.004) discard;
    fragColor = vec4(vec3(0.75, 0.8, 0.88) * light, alpha);
}
