#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Rain running down a window, or frost on it, over the scene copy.
uniform sampler2D SceneColor;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // ColorModulator: wetness, rain, time in seconds and thunder. The colour: 1 where the
    // sheet gets rain, 1 where it is frosted, then the sheet's lo and hi ends within its block
    // (the quad spans them). TextureMat: the frost in m00, the copy's size in m20 and m21.
    vec2 screen = gl_FragCoord.xy / vec2(TextureMat[2][0], TextureMat[2][1]);
    float lo = vertexColor.b;
    float hi = vertexColor.a;
    // uv is in world blocks along the pane, from block + lo to block + hi.
    float block = floor(texCoord.x - 0.5 * (lo + hi) + 0.5);
    // Each sixth of a block holds one drop sliding down.
    vec2 grid = texCoord * 6.0;
    vec2 cell = floor(grid);
    float pick = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
    vec2 drop = vec2(0.3 + 0.4 * pick, 0.16 + 0.68 * fract(pick - ColorModulator.z * (0.2 + 0.3 * pick)));
    // The drop keeps its outer edge, 0.16 of a cell from its middle, within the sheet's ends, so
    // neither a post nor the sheet's end cuts it, and within its cell's top and bottom, so no
    // row edge cuts it as it slides.
    drop.x = min(max(drop.x, 6.0 * (block + lo) + 0.16 - cell.x), 6.0 * (block + hi) - 0.16 - cell.x);
    vec2 off = fract(grid) - drop;
    // Heavier rain fills more cells, and thunder raises the rain by up to a half. Example: rain
    // 0.5 with no thunder fills those with pick below 0.65.
    float fill = pick < 0.3 + 0.7 * min(1.0, ColorModulator.y * (1.0 + 0.5 * ColorModulator.w)) ? 1.0 : 0.0;
    float wet = fill * vertexColor.r * ColorModulator.x * (1.0 - smoothstep(0.08, 0.16, length(off)));
    // A drop bends the view through it a little.
    vec3 seen = texture(SceneColor, screen - off * 0.02 * wet).rgb;
    float frost = TextureMat[0][0] * vertexColor.g;
    vec3 color = mix(seen, vec3(0.85, 0.9, 0.95) * (0.4 + 0.6 * dot(seen, vec3(0.3, 0.59, 0.11))),
            frost);
    float alpha = max(0.8 * wet, 0.6 * frost);
    if (alpha < 0.004) discard;
    fragColor = vec4(color, alpha);
}
