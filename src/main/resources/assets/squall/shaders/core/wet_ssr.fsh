#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Wet ground, walls, leaves and grass: darkened by the water they hold, frosted where frozen,
// dewed, snowed over, and mirroring the scene copy, or the block map beyond it, where puddles
// stand. Drawn without blending, so it writes the whole colour.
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

// A 32-bit integer hash on uints: the one Puddles.hash computes on ints, bit for bit.
uint hash(uint h) {
    h ^= h >> 16u;
    h *= 0x7FEB352Du;
    h ^= h >> 15u;
    h *= 0x846CA68Bu;
    h ^= h >> 16u;
    return h;
}

// 0..1 from a hash's top 24 bits, so the float is exact.
float unit(uint h) {
    return float(h >> 8u) / 16777216.0;
}

// The hashed value at a whole point, as Puddles.corner gives it.
float corner(ivec2 p, uint salt) {
    return unit(hash(uint(p.x) ^ hash(uint(p.y) ^ salt)));
}

// Value noise, 0..1, blended with a smoothstep between the four whole points around, in the
// same order of operations as Puddles.smooth.
float smoothNoise(vec2 p, uint salt) {
    vec2 i = floor(p);
    ivec2 c = ivec2(i);
    vec2 f = p - i;
    vec2 s = f * f * (3.0 - 2.0 * f);
    float a = corner(c, salt);
    float b = corner(c + ivec2(1, 0), salt);
    float d = corner(c + ivec2(0, 1), salt);
    float e = corner(c + ivec2(1, 1), salt);
    float top = a + (b - a) * s.x;
    float bottom = d + (e - d) * s.x;
    return top + (bottom - top) * s.y;
}

// How deep the hollow at world x, z lies: Puddles.depth, the same field the splashes, drip rings
// and footstep splashes read. Broad hollows about 8 blocks across carry dips about 3 across.
float depth(vec2 p) {
    return 0.7 * smoothNoise(p / 8.0, 0u) + 0.3 * smoothNoise(p / 3.0, 0x5DEECE66u);
}

// Rain on standing water: each half block takes a drop every 0.65 seconds, as many of them as
// the rain is heavy, at a new spot each time; its ring spreads and fades. Returns the tilt the
// rings' crests give the water's surface.
vec2 rainRings(vec2 p, float time, float rain) {
    vec2 tilt = vec2(0.0);
    ivec2 cell = ivec2(floor(p * 2.0));
    for (int j = -1; j <= 1; j++) {
        for (int i = -1; i <= 1; i++) {
            ivec2 c = cell + ivec2(i, j);
            uint h = hash(uint(c.x) ^ hash(uint(c.y) ^ 0x9E3779B9u));
            float cycle = time / 0.65 + unit(h);
            uint drop = hash(h ^ uint(floor(cycle)));
            if (unit(drop) >= rain) continue;
            vec2 at = (vec2(c) + vec2(float(drop & 0xFFu), float((drop >> 8u) & 0xFFu)) / 255.0) * 0.5;
            vec2 off = p - at;
            float dist = length(off);
            float age = fract(cycle);
            // The crest runs out to 0.35 blocks and fades as it goes.
            float ring = (dist - 0.35 * age) * 30.0;
            float crest = exp(-ring * ring) * (1.0 - age);
            tilt += crest * off / max(dist, 0.001);
        }
    }
    return 0.6 * tilt;
}

// A word of the block map: field k of cell c sits at column 64·k + x, row z + 64·y; red is the
// low byte and alpha the high one, as WetPass writes them with setPixelABGR.
uint mapWord(int k, ivec3 c) {
    uvec4 t = uvec4(round(texelFetch(World, ivec2(64 * k + c.x, c.z + 64 * c.y), 0) * 255.0));
    return t.r | t.g << 8u | t.b << 16u | t.a << 24u;
}

// Where a ray from o (inv: one over its direction) enters the box lo..hi: the distance, and the
// axis it comes in on (0 x, 1 y, 2 z). The distance is below 0 when the ray misses the box or
// starts inside it.
vec2 enter(vec3 o, vec3 inv, vec3 lo, vec3 hi) {
    vec3 t0 = (lo - o) * inv;
    vec3 t1 = (hi - o) * inv;
    vec3 near = min(t0, t1);
    vec3 far = max(t0, t1);
    float t = max(max(near.x, near.y), near.z);
    if (t > min(min(far.x, far.y), far.z) || t < 0.0) return vec2(-1.0, 0.0);
    return vec2(t, t == near.x ? 0.0 : t == near.y ? 1.0 : 2.0);
}

// The nearer of two entries; a negative distance is none.
vec2 nearer(vec2 a, vec2 b) {
    return b.x >= 0.0 && (a.x < 0.0 || b.x < a.x) ? b : a;
}

// A box packed per axis in a byte, x lowest, z highest: the low nibble its minimum and the high
// nibble its maximum less one, in sixteenths (0x01zzyyxx).
vec2 enterBox(uint box, vec3 o, vec3 inv) {
    uvec3 b = uvec3(box, box >> 8u, box >> 16u) & 0xFFu;
    return enter(o, inv, vec3(b & 0xFu) / 16.0, vec3((b >> 4u) + 1u) / 16.0);
}

// Where the ray enters the shape of cell c, from o inside the cell's own 0..1.
vec2 enterShape(ivec3 c, vec3 o, vec3 inv) {
    // Field 13: the shape word, or the marker of a box list.
    uint shape = mapWord(13, c);
    uint flag = shape >> 24u;
    // 0: a full block (an empty cell has a cell word of 0 and is never asked).
    if (flag == 0u) return enter(o, inv, vec3(0.0), vec3(1.0));
    // 1: one box.
    if (flag == 1u) return enterBox(shape, o, inv);
    vec2 best = vec2(-1.0, 0.0);
    if (flag == 2u) {
        // 2: a 4 × 4 × 4 mask, bits 0..31 in field 14 and 32..63 in field 15; bit sx + 4·sz + 16·sy
        // fills the quarter block from s / 4 to (s + 1) / 4 on each axis.
        uint low = mapWord(14, c);
        uint high = mapWord(15, c);
        for (int bit = 0; bit < 64; bit++) {
            if ((((bit < 32 ? low : high) >> uint(bit & 31)) & 1u) == 0u) continue;
            vec3 s = vec3(bit & 3, bit >> 4, (bit >> 2) & 3);
            best = nearer(best, enter(o, inv, s / 4.0, (s + 1.0) / 4.0));
        }
        return best;
    }
    // 3: a list of n boxes in the low byte, at most eight, in fields 14 on; fields past them are
    // stale.
    int n = int(shape & 0xFFu);
    for (int k = 0; k < 8; k++) {
        if (k >= n) break;
        best = nearer(best, enterBox(mapWord(14 + k, c), o, inv));
    }
    return best;
}

// A face's two texel coordinates in sixteenths, from the position q inside the block, as
// WetPass.onFace measures them. Faces: 0 up, 1 down, 2 east, 3 west, 4 north, 5 south.
vec2 onFace(int f, vec3 q) {
    if (f == 0) return 16.0 * q.xz;
    if (f == 1) return 16.0 * vec2(q.x, 1.0 - q.z);
    if (f == 2) return 16.0 * vec2(1.0 - q.z, 1.0 - q.y);
    if (f == 3) return 16.0 * vec2(q.z, 1.0 - q.y);
    if (f == 4) return 16.0 * vec2(1.0 - q.x, 1.0 - q.y);
    return 16.0 * vec2(q.x, 1.0 - q.y);
}

// What face f of cell c shows at q: its sprite through its texturing equation, tinted where the
// face is, lit from the cell's light.
vec3 faceColor(ivec3 c, int f, vec3 q) {
    // Field 0, the cell word: RGB the map colour, or the block's tint where face 0 has a sprite
    // (white when untinted); A the sky light in the high nibble and the block light in the low.
    uint cell = mapWord(0, c);
    vec3 tint = vec3(uvec3(cell, cell >> 8u, cell >> 16u) & 0xFFu) / 255.0;
    vec3 color = tint;
    // Fields 1..6, the face's sprite: its position in atlas units in bits 0..11 and 12..23, its
    // width in fours of units in bits 24..30, bit 31 when the face is tinted; 0 for none, which
    // shows the cell's colour.
    uint sprite = mapWord(1 + f, c);
    if (sprite != 0u) {
        // Fields 7..12, the face's texturing equation: two bits per whole coefficient, shifted to
        // 0..2, in red (u's X and Y low, v's X and Y high), and the biases, shifted by 64, in
        // green for u and blue for v.
        uint eq = mapWord(7 + f, c);
        vec2 xy = onFace(f, q);
        ivec4 k = ivec4(uvec4(eq, eq >> 2u, eq >> 4u, eq >> 6u) & 3u) - 1;
        vec2 bias = vec2(uvec2(eq >> 8u, eq >> 16u) & 0xFFu) - 64.0;
        vec2 uv = vec2(float(k.x) * xy.x + float(k.y) * xy.y, float(k.z) * xy.x + float(k.w) * xy.y) + bias;
        // An atlas unit is the smallest power of two that brings the atlas within 4096 units.
        ivec2 size = textureSize(Atlas, 0);
        int scale = 1;
        for (int i = 0; i < 16; i++) {
            if (max(size.x, size.y) <= 4096 * scale) break;
            scale *= 2;
        }
        vec2 origin = vec2(uvec2(sprite, sprite >> 12u) & 0xFFFu) * float(scale);
        float side = float((sprite >> 24u) & 0x7Fu) * 4.0 * float(scale);
        // u and v are sixteenths of the sprite from its top left.
        vec2 texel = origin + clamp(uv / 16.0 * side, vec2(0.0), vec2(side - 1.0));
        color = texelFetch(Atlas, ivec2(texel), 0).rgb * ((sprite >> 31u) != 0u ? tint : vec3(1.0));
    }
    vec2 light = vec2(float((cell >> 24u) & 0xFu), float(cell >> 28u));
    return color * texture(Lightmap, (light + 0.5) / 16.0).rgb;
}

// The block map beyond the screen: the reflected ray walks it cell by cell from the fragment's
// cell, at most mapSteps cells, and shows the first block whose shape it meets.
bool walkMap(vec3 ray, int mapSteps, out vec3 color) {
    // m23: the uploaded map's anchor less the mesh's (WetGround.mapShift), 1 + (dx + 15)
    // + 31 (dy + 15) + 961 (dz + 15).
    int s = int(TextureMat[2][3] + 0.5) - 1;
    vec3 shift = vec3(s % 31 - 15, (s / 31) % 31 - 15, s / 961 - 15);
    // The mesh is drawn from its anchor, so this is the fragment relative to it.
    vec3 p = (inverse(ModelViewMat) * vec4(viewPos, 1.0)).xyz;
    vec3 r = normalize(inverse(mat3(ModelViewMat)) * ray);
    r = mix(r, vec3(1.0e-6), lessThan(abs(r), vec3(1.0e-6)));
    vec3 inv = 1.0 / r;
    // The map spans 32 before the anchor on x and z and 8 below it. A hundredth of a block along
    // the ray leaves the surface the walk starts on.
    vec3 m = p - shift + vec3(32.0, 8.0, 32.0) + r * 0.01;
    ivec3 c = ivec3(floor(m));
    ivec3 stride = ivec3(sign(r));
    vec3 next = (vec3(c) + max(vec3(stride), 0.0) - m) * inv;
    for (int i = 0; i < 64; i++) {
        if (i >= mapSteps || any(lessThan(c, ivec3(0))) || any(greaterThanEqual(c, ivec3(64, 32, 64)))) break;
        if (mapWord(0, c) != 0u) {
            vec3 o = m - vec3(c);
            vec2 hit = enterShape(c, o, inv);
            if (hit.x >= 0.0) {
                // The face the ray comes in through looks back against it.
                int face = hit.y < 0.5 ? (r.x > 0.0 ? 3 : 2)
                        : hit.y < 1.5 ? (r.y > 0.0 ? 1 : 0) : (r.z > 0.0 ? 4 : 5);
                color = faceColor(c, face, clamp(o + r * hit.x, 0.0, 1.0));
                return true;
            }
        }
        if (next.x < next.y && next.x < next.z) {
            c.x += stride.x;
            next.x += abs(inv.x);
        } else if (next.y < next.z) {
            c.y += stride.y;
            next.y += abs(inv.y);
        } else {
            c.z += stride.z;
            next.z += abs(inv.z);
        }
    }
    return false;
}

// Where a point along the reflected ray lands on the screen: uv, and z its depth. w is 0 when
// it lies behind the eye or off the screen.
vec4 onScreen(vec3 at) {
    vec4 clip = ProjMat * vec4(at, 1.0);
    if (clip.w <= 0.0) return vec4(0.0);
    vec3 ndc = clip.xyz / clip.w;
    vec2 uv = ndc.xy * 0.5 + 0.5;
    if (uv.x < 0.0 || uv.y < 0.0 || uv.x > 1.0 || uv.y > 1.0) return vec4(0.0);
    return vec4(uv, ndc.z, 1.0);
}

// Whether the scene stands in front of a point on the screen: depth is reversed, so nearer is
// larger.
bool behind(vec4 s) {
    return texture(SceneDepth, s.xy).r > s.z;
}

void main() {
    // ColorModulator (WetGround.params): x the wetness, y the puddle threshold (the hollow's rim,
    // also in m30), z the time in seconds, w the rain.
    // ModelOffset (WetGround.shape): x the screen-space steps, y refine + 8 × mapSteps, z the
    // mesh's radius, which the screen-space ray walks.
    // TextureMat (WetGround.sky): column 0 the horizon, with snow plus twice the dew code in w;
    // column 1 the zenith, with the sun's x in w; column 2 the copy's size, the strength and the
    // map's shift; column 3 the hollow's rim, middle and foot, with the clear sky and the fog in
    // w, signed by the sun's y.
    vec2 screen = gl_FragCoord.xy / vec2(TextureMat[2][0], TextureMat[2][1]);
    vec3 scene = texture(SceneColor, screen).rgb;

    // The colour's first value is the kind: open 1.0, step 0.95, frozen open 0.87, covered 0.75,
    // frozen covered 0.62, walls and risers 0.5, frozen leaves and grass 0.3, other leaves and
    // grass 0.2. Ground carries its exposure, held water and pooling bias; walls their rain and
    // runoff; leaves how soaked they are and which way they face (1 up, 0.5 a side, 0 down);
    // grass 1 and how far up the blade (0 at the foot, 1 at the tip).
    float kind = vertexColor.r;
    bool ground = kind > 0.55;
    bool open = kind > 0.8;
    bool wall = abs(kind - 0.5) < 0.05;
    bool frozen = abs(kind - 0.87) < 0.04 || abs(kind - 0.62) < 0.04 || abs(kind - 0.3) < 0.05;
    float wetness = ColorModulator.x;
    // Open ground follows the wetness as far as it is exposed, so it dries as the ground dries;
    // covered ground keeps the water it holds, which the CPU drains; walls take their rain and
    // runoff with the wetness.
    float wet = ground ? (open ? wetness * vertexColor.g : max(wetness * vertexColor.g, vertexColor.b))
            : wetness * (wall ? max(vertexColor.g, vertexColor.b) : vertexColor.g);
    wet = clamp(wet, 0.0, 1.0);
    // Frozen surfaces hold no liquid water: they neither darken nor mirror.
    float liquid = frozen ? 0.0 : wet;
    vec3 color = scene * (1.0 - 0.4 * liquid);

    // A puddle stands where the hollow, raised by the pooling bias (alpha, 0.5 for none), passes
    // the rim; it is full by the middle and deepens to the foot (Puddles.hollowThresholds).
    // The bias is packed divided by 1.2 (WetGround.corner), so it is multiplied back.
    // Example: rim 0.65 needs a depth of 0.65 on plain ground, or 0.41 where alpha is 0.7.
    // Only unfrozen ground holds one, so only there is the field read.
    float hollow = 0.0;
    float puddle = 0.0;
    if (ground && !frozen) {
        hollow = depth(texCoord) + (vertexColor.a - 0.5) * 1.2;
        puddle = smoothstep(ColorModulator.y, TextureMat[3][1], hollow);
    }
    if (puddle > 0.0) {
        // Up in view space, tilted by the footstep waves (world x and z) and, where rain reaches
        // the water, by its rings.
        vec2 wave = texture(Waves, screen).xy;
        wave += rainRings(texCoord, ColorModulator.z, ColorModulator.w * vertexColor.g);
        vec3 up = normalize(mat3(ModelViewMat) * vec3(0.0, 1.0, 0.0));
        vec3 normal = normalize(mat3(ModelViewMat) * normalize(vec3(wave.x, 1.0, wave.y)));
        vec3 eye = normalize(viewPos);
        vec3 ray = reflect(eye, normal);
        // A miss shows the sky, from the horizon up to the zenith.
        vec3 mirrored = mix(TextureMat[0].rgb, TextureMat[1].rgb, clamp(dot(ray, up), 0.0, 1.0));
        // m13 is the sun's x, and m33's sign its y's: the sun turns in the x-y plane.
        float sunX = TextureMat[1][3];
        vec3 sun = vec3(sunX, sign(TextureMat[3][3]) * sqrt(max(1.0 - sunX * sunX, 0.0)), 0.0);
        // |m33| is 1 plus the clear sky (0..1) plus twice the fog in 255ths.
        float code = abs(TextureMat[3][3]) - 1.0;
        float fog = floor(code / 2.0);
        float clear = code - 2.0 * fog;
        // Where the ray looks toward a sun that is up, a clear sky shows its glare, veiled by fog.
        float toward = max(dot(ray, normalize(mat3(ModelViewMat) * sun)), 0.0);
        mirrored += (sun.y > 0.0 ? clear : 0.0) * (1.0 - fog / 255.0)
                * (4.0 * pow(toward, 400.0) + 0.3 * pow(toward, 16.0)) * vec3(1.0, 0.95, 0.85);

        // The ray walks the mesh's radius in even steps. It hits where the scene stands in front
        // of it, and refine halvings between the last step in front and that one pin the hit down.
        int steps = max(int(ModelOffset.x), 1);
        int refine = int(ModelOffset.y) % 8;
        int mapSteps = int(ModelOffset.y) / 8;
        float stride = ModelOffset.z / float(steps);
        bool found = false;
        for (int i = 1; i <= 64; i++) {
            if (i > steps) break;
            vec4 at = onScreen(viewPos + ray * (stride * float(i)));
            if (at.w == 0.0) break;
            if (behind(at)) {
                float front = stride * float(i - 1);
                float back = stride * float(i);
                for (int k = 0; k < 8; k++) {
                    if (k >= refine) break;
                    float middle = 0.5 * (front + back);
                    vec4 mid = onScreen(viewPos + ray * middle);
                    if (behind(mid)) {
                        back = middle;
                        at = mid;
                    } else {
                        front = middle;
                    }
                }
                mirrored = texture(SceneColor, at.xy).rgb;
                found = true;
                break;
            }
        }
        // Off the screen or past the march, the block map shows what it holds; m23 is 0 while
        // there is no map.
        vec3 block;
        if (!found && TextureMat[2][3] > 0.5 && walkMap(ray, mapSteps, block)) {
            mirrored = block;
        }
        // The bed darkens as the water deepens toward the foot. More mirror at a grazing look: a
        // third straight down, all of it along the ground.
        color *= 1.0 - 0.25 * smoothstep(TextureMat[3][1], TextureMat[3][2], hollow) * puddle;
        float fresnel = 0.35 + 0.65 * pow(1.0 - clamp(dot(-eye, normal), 0.0, 1.0), 3.0);
        color = mix(color, mirrored, puddle * fresnel * min(1.0, TextureMat[2][2]));
    }

    // The light glow, as the haze reads it, shines in wet surfaces and puddles.
    color += texture(Glow, screen).rgb * max(0.5 * liquid, puddle);

    // m03 is the snow plus twice the dew code, which holds the dew in 0..63 and the glitter in
    // steps of 64 (WetGround.dewCode). Example: 8128.3 holds snow 0.3, dew 32 / 63 and glitter 1.
    float dewCode = floor(TextureMat[0][3] / 2.0);
    float snow = TextureMat[0][3] - 2.0 * dewCode;
    float dew = mod(dewCode, 64.0) / 63.0;
    float glitter = floor(dewCode / 64.0) / 63.0;
    // Dew settles on exposed ground, and on leaves and grass where they look up: a leaf's top more
    // than its sides and none under it, a blade toward its tip.
    float settles = wall ? 0.0 : vertexColor.g * (ground ? 1.0 : vertexColor.b);
    float dewy = dew * settles;
    if (!frozen) {
        // A sheen over the surface.
        color = mix(color, color * 1.15 + vec3(0.03, 0.04, 0.05), 0.6 * dewy);
    }
    // Frozen surfaces frost where water or dew would stand.
    vec3 rime = vec3(0.86, 0.9, 0.96) * max(1.4 * dot(scene, vec3(0.3, 0.59, 0.11)), 0.2);
    color = mix(color, rime, frozen ? 0.6 * max(wet, dewy) : 0.0);
    // The sun sparkles in the dew, on a sixteenth-of-a-block grid, twinkling with the time.
    uint glint = hash(uint(int(floor(texCoord.x * 16.0))) ^ hash(uint(int(floor(texCoord.y * 16.0))) ^ 0x68E31DA4u));
    float twinkle = 0.5 + 0.5 * sin(ColorModulator.z * 5.0 + float(glint & 0xFFu));
    color += vec3(step(0.985, unit(glint)) * twinkle * glitter * settles);

    // Snow lies on ground and leaves as they are exposed; walls take none.
    snow *= vertexColor.g * (wall ? 0.0 : 1.0);
    vec3 snowy = vec3(0.92, 0.94, 0.98) * max(1.6 * dot(scene, vec3(0.3, 0.59, 0.11)), 0.15);
    fragColor = vec4(mix(color, snowy, clamp(snow, 0.0, 1.0)), 1.0);
}
