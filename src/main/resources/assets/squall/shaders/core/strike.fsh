#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// The light of a close strike on the ground and walls round it. The blend multiplies this by
// the colour already there and adds it, so a pixel grows by (1 + light).
uniform sampler2D SceneDepth;

in vec2 texCoord;

out vec4 fragColor;

// Depth is reversed (1 near, 0 at the sky: the pipelines test GREATER_THAN_OR_EQUAL) over a
// 0..1 clip range, so the stored depth is the normalised device z.
vec3 viewAt(vec2 uv, float depth) {
    vec4 p = inverse(ProjMat) * vec4(uv * 2.0 - 1.0, depth, 1.0);
    return p.xyz / p.w;
}

void main() {
    float depth = texture(SceneDepth, texCoord).r;
    // The sky is not lit.
    if (depth <= 0.0) discard;
    // ModelOffset is the strike in view space; ColorModulator its colour and strength. The
    // light halves 20 blocks from it. Example: 40 blocks off gets a fifth.
    float d = distance(viewAt(texCoord, depth), ModelOffset);
    float light = ColorModulator.a / (1.0 + d * d / 400.0);
    fragColor = vec4(ColorModulator.rgb * light, 0.0);
}
