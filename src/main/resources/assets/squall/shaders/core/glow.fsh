#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Blurs the bright parts of the scene copy into the quarter-size glow target.
uniform sampler2D SceneColor;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    // ColorModulator: the tight taps in x, the wide taps in y; zero of both means no glow.
    int tight = int(ColorModulator.x);
    int taps = tight + int(ColorModulator.y);
    vec2 pixel = 1.0 / vec2(textureSize(SceneColor, 0));
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 64; i++) {
        if (i >= taps) break;
        // Taps turn by the golden angle; tight ones sit 3 pixels out, wide ones 10.
        float angle = float(i) * 2.39996;
        float reach = i < tight ? 3.0 : 10.0;
        vec3 c = texture(SceneColor, texCoord + vec2(cos(angle), sin(angle)) * reach * pixel).rgb;
        // Only light above 0.6 glows. Example: a channel at 1 gives 1.
        sum += max(c - 0.6, 0.0) * 2.5;
    }
    fragColor = vec4(sum / max(float(taps), 1.0), 1.0);
}
