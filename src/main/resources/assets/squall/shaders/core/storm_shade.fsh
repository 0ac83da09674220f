#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Darkens the sky behind the dome: the blend multiplies the sky by this colour.
in vec3 direction;

out vec4 fragColor;

void main() {
    vec3 d = normalize(direction);
    // ColorModulator: the sun's direction in xyz, the storm's darkness in alpha.
    float toSun = max(dot(d, ColorModulator.xyz), 0.0);
    // Snow clouds (m00 of the params set to 1) are paler than rain clouds.
    float dark = ColorModulator.a * (TextureMat[0][0] > 0.5 ? 0.6 : 0.85);
    // Slow bands drift over the dome with the time in seconds (m03 of the params).
    float bands = 0.9 + 0.1 * sin(d.x * 5.0 + d.z * 3.0 + TextureMat[0][3] * 0.05);
    // Toward the sun a third of the darkening is spared. Example: darkness 1 in rain, with a
    // band at 1, keeps 0.15 of the light away from the sun and 0.45 straight at it.
    float shade = 1.0 - dark * bands * (1.0 - 0.35 * toSun);
    fragColor = vec4(vec3(shade), 1.0);
}
