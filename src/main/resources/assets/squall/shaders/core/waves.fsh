#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

// Rings spreading from footsteps in puddles, added up in a half-float target that wet_ssr
// reads to tilt its mirror.
uniform sampler2D SceneDepth;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Hidden where the scene stands in front of the ring: depth is reversed, nearer is larger.
    if (texelFetch(SceneDepth, ivec2(gl_FragCoord.xy), 0).r > gl_FragCoord.z) discard;
    // uv is the offset from the ring's centre in blocks. The colour: half the age in seconds,
    // the force, a seed and the size over 2.2.
    float age = 2.0 * vertexColor.r;
    float r = length(texCoord);
    // The ring reaches its size in a second and is gone after two. Example: at 0.5 s it is
    // halfway out at three quarters strength. The seed turns a slight wobble round the ring, so
    // no two rings are quite alike.
    float wobble = 1.0 + 0.06 * sin(3.0 * atan(texCoord.y, texCoord.x) + 6.2832 * vertexColor.b);
    float radius = 2.2 * vertexColor.a * min(age, 1.0) * wobble;
    float ring = 1.0 - smoothstep(0.0, 0.08, abs(r - radius));
    float amount = 0.2 * ring * max(0.0, 1.0 - vertexColor.r) * (0.3 + vertexColor.g);
    // The tilt in world x and z points out from the centre.
    fragColor = vec4(texCoord / max(r, 1.0e-4) * amount, amount, 0.0);
}
