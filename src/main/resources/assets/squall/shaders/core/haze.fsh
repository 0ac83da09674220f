#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Rain haze over the frame, with the light glow and dark edges, in premultiplied alpha.
uniform sampler2D SceneDepth;
uniform sampler2D Glow;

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
    // ColorModulator: the tint and the density. ModelOffset: the most the haze covers, its
    // cover on the sky and the glow's strength. The haze thickens with distance up to that
    // most. Example: density 0.03 covers 1 - e^-1.5, about 0.78, at 50 blocks.
    float fog = depth <= 0.0 ? ModelOffset.y
            : min(ModelOffset.x, 1.0 - exp(-ColorModulator.a * length(viewAt(texCoord, depth))));
    // The flash (m00) lights the haze itself.
    vec3 tint = ColorModulator.rgb * (1.0 + TextureMat[0][0]);
    // The quarter-size glow, read half a texel (m10, m11) each way to soften it.
    vec2 texel = 0.5 * vec2(TextureMat[1][0], TextureMat[1][1]);
    vec3 glow = 0.25 * (texture(Glow, texCoord + texel).rgb + texture(Glow, texCoord - texel).rgb
            + texture(Glow, texCoord + vec2(texel.x, -texel.y)).rgb
            + texture(Glow, texCoord + vec2(-texel.x, texel.y)).rgb);
    // Dark edges (m01) grow toward the corners, where they reach their full strength.
    vec2 c = texCoord * 2.0 - 1.0;
    float edge = TextureMat[0][1] * min(1.0, 0.5 * dot(c, c));
    // Alpha is the share of the scene hidden; the colour is what is laid over it.
    fragColor = vec4(tint * fog + glow * ModelOffset.z, fog + edge * (1.0 - fog));
}
