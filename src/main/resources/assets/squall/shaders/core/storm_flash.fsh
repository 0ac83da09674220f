#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Lights the sky inside the storm during a flash; the blend adds this colour.
in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 d = normalize(direction);
    // ColorModulator: the flash's direction in xyz, its glow in w.
    float toward = max(dot(d, normalize(ColorModulator.xyz)), 0.0);
    // The light gathers round the flash, and a tenth of it fills the rest of the sky. Example:
    // glow 1 gives 1 straight at it and about 0.11 at 60 degrees off.
    float light = ColorModulator.w * (0.1 + 0.9 * pow(toward, 6.0));
    // m03 is the time in seconds: the light flickers a little as the strokes come and go.
    light *= 0.85 + 0.15 * sin(TextureMat[0][3] * 47.0);
    fragColor = vec4(vec3(0.80, 0.85, 1.0) * light, 0.0);
}
