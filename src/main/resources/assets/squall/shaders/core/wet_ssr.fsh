#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Wet ground, walls and leaves: darkened by the water they hold, snowed over, and mirroring
// the scene copy where puddles stand. Drawn without blending, so it writes the whole colour.
uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform sampler2D Glow;
uniform sampler2D Waves;
uniform sampler2D World;
uniform sampler2D Atlas;
uniform sampler2D Lightmap;

in vec3 viewPos;
in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

// Smooth noise, 0..1, over world x and z.
float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    f = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), f.x),
            mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), f.x), f.y);
}

void main() {
    // ColorModulator: wetness, the puddle threshold, time and rain. ModelOffset: the steps,
    // the refine and map steps, and the mesh's radius. TextureMat: the horizon (column 0, with
    // snow plus twice the dew code in w), the zenith (column 1), then the copy's size and the
    // strength (column 2).
    vec2 screen = gl_FragCoord.xy / vec2(TextureMat[2][0], TextureMat[2][1]);
    vec3 scene = texture(SceneColor, screen).rgb;
    // The colour's first value is the kind: ground from 0.62 up, walls 0.5, leaves and grass
    // below. Ground carries its exposure, held water and pooling; walls their rain and runoff.
    float kind = vertexColor.r;
    float ground = kind > 0.6 ? 1.0 : 0.0;
    float held = kind > 0.45 ? vertexColor.b : 0.0;
    float wet = clamp(max(ColorModulator.x * vertexColor.g, held), 0.0, 1.0);
    vec3 color = scene * (1.0 - 0.4 * wet);

    // A puddle stands where the hollow passes the threshold: broad dips about 8 blocks across
    // carrying smaller ones about 3 across, as Puddles.depth lays them, raised by the pooling
    // bias (alpha, 0.5 for none). Example: threshold 0.65 needs a depth of 0.65 on plain
    // ground, or 0.45 where alpha is 0.7.
    float hollow = 0.7 * noise(texCoord / 8.0) + 0.3 * noise(texCoord / 3.0 + 17.0)
            + vertexColor.a - 0.5;
    float puddle = ground * smoothstep(ColorModulator.y, ColorModulator.y + 0.04, hollow);
    if (puddle > 0.0) {
        // Up in view space, tilted by the footstep waves (world x and z).
        vec2 wave = texture(Waves, screen).xy;
        vec3 up = normalize(mat3(ModelViewMat) * vec3(0.0, 1.0, 0.0));
        vec3 normal = normalize(mat3(ModelViewMat) * normalize(vec3(wave.x, 1.0, wave.y)));
        vec3 eye = normalize(viewPos);
        vec3 ray = reflect(eye, normal);
        // A miss shows the sky, from the horizon up to the zenith.
        vec3 mirrored = mix(TextureMat[0].rgb, TextureMat[1].rgb, clamp(dot(ray, up), 0.0, 1.0));
        // The ray walks the mesh's radius in even steps. It hits where the scene stands in
        // front of it: depth is reversed, so nearer is larger.
        int steps = max(int(ModelOffset.x), 1);
        for (int i = 1; i <= 64; i++) {
            if (i > steps) break;
            vec4 clip = ProjMat * vec4(viewPos + ray * (ModelOffset.z * float(i) / float(steps)), 1.0);
            if (clip.w <= 0.0) break;
            vec3 ndc = clip.xyz / clip.w;
            vec2 uv = ndc.xy * 0.5 + 0.5;
            if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) break;
            if (texture(SceneDepth, uv).r > ndc.z) {
                mirrored = texture(SceneColor, uv).rgb;
                break;
            }
        }
        // More mirror at a grazing look: a third straight down, all of it along the ground.
        float fresnel = 0.35 + 0.65 * pow(1.0 - max(dot(-eye, normal), 0.0), 3.0);
        color = mix(color, mirrored, puddle * fresnel * min(1.0, TextureMat[2][2]));
    }

    // Snow lies on ground and leaves as they are exposed; the dew code counts in twos, so
    // the snow is what is left over. Example: 8128.3 holds snow 0.3.
    float snow = mod(TextureMat[0][3], 2.0) * vertexColor.g * (kind > 0.45 && kind < 0.55 ? 0.0 : 1.0);
    vec3 snowy = vec3(0.92, 0.94, 0.98) * max(1.6 * dot(scene, vec3(0.3, 0.59, 0.11)), 0.15);
    fragColor = vec4(mix(color, snowy, clamp(snow, 0.0, 1.0)), 1.0);
}
