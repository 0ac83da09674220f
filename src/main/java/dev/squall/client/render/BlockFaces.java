package dev.squall.client.render;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.Direction;

/**
 * Maps a block model's quads to the block's six outer faces, taking for each face the largest quad
 * that points that way.
 */
public final class BlockFaces {
    /** One model quad: the face it renders under, its sprite's UV bounds, tint, corner positions and UVs. */
    public record Quad(
            Direction direction, float u0, float v0, float u1, float v1, boolean tinted, float[] positions, float[] uvs) {}

    /** Face slot order: +y, -y, +x, -x, -z, +z. */
    public static final Direction[] FACE_SIDES = {
        Direction.UP, Direction.DOWN, Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH
    };

    public static final int FACES = FACE_SIDES.length;

    /**
     * Per face a sprite packed as {@code x | y << 12 | size << 24}, bit 31 set when tinted, then per
     * face a texture basis; all zero here.
     */
    public static final int[] NO_FACES = new int[FACES * 2];

    /**
     * Most boxes a model may have. Each box packs one byte per axis (x lowest), holding the minimum in
     * the low nibble and the maximum minus one in the high nibble, with bit 24 always set.
     */
    public static final int BOXES = 8;

    public static final int[] NO_BOXES = new int[0];

    /** Identity texture basis, packed as {@link #mappingOf} packs its result. */
    private static final int IDENTITY = 0xff000000 | (64 << 16) | (64 << 8) | (2 << 6) | (1 << 4) | (1 << 2) | 2;

    private BlockFaces() {}

    /**
     * Picks each face's sprite and texture basis from the quads pointing the same way, the largest
     * area winning. Faces without a usable quad copy the particle's sprite, untinted and
     * identity-mapped.
     */
    public static int[] facesOf(List<Quad> quads, float[] particle, int atlasWidth, int atlasHeight) {
        // Zero when there is no particle sprite or spriteOf cannot pack it. Faces that fall back
        // then get a zero sprite.
        int fallback = particle == null
                ? 0
                : spriteOf(particle[0], particle[1], particle[2], atlasWidth, atlasHeight);
        int[] faces = new int[FACES * 2];
        for (int f = 0; f < FACES; f++) {
            Direction side = FACE_SIDES[f];
            Quad found = null;
            float foundArea = 0f;
            for (Quad quad : quads) {
                if (quad.direction() != side) {
                    continue;
                }
                float area = area(quad);
                // A later quad must beat the current one by more than 1e-4 to win, so near-equal
                // areas keep the first matching quad in list order.
                if (found == null || area > foundArea + 1e-4f) {
                    found = quad;
                    foundArea = area;
                }
            }
            int packed = found == null
                    ? 0
                    : spriteOf(found.u0(), found.v0(), found.u1(), atlasWidth, atlasHeight);
            // A sprite that spriteOf cannot pack counts as no quad. The face takes the particle's
            // sprite without the tint bit and gets the identity basis.
            faces[f] = packed == 0 ? fallback : packed | (found.tinted() ? 0x80000000 : 0);
            faces[FACES + f] = packed == 0 ? IDENTITY : mappingOf(found, side);
        }
        return faces;
    }

    /** Area of the parallelogram spanned by a quad's first and last edges from its first corner. */
    private static float area(Quad quad) {
        // Positions hold four corners of three floats. This is the length of the cross product of
        // edge 0→1 and edge 0→3: a unit square gives 1, a half-by-one quad gives 0.5.
        float[] p = quad.positions();
        float ax = p[3] - p[0];
        float ay = p[4] - p[1];
        float az = p[5] - p[2];
        float bx = p[9] - p[0];
        float by = p[10] - p[1];
        float bz = p[11] - p[2];
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;
        return (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
    }

    /**
     * The texel basis of a quad's UVs over its face: coefficients of -1..1 stored plus one in two-bit
     * fields, offsets stored plus 64 in bytes 1 and 2. {@link #IDENTITY} when the quad is degenerate
     * or its mapping is not made of small whole numbers.
     */
    private static int mappingOf(Quad quad, Direction side) {
        float u0 = quad.u0();
        float v0 = quad.v0();
        float du = quad.u1() - u0;
        float dv = quad.v1() - v0;
        var face = new float[3][];
        var tex = new float[3][];
        float[] p = quad.positions();
        float[] uv = quad.uvs();
        for (int k = 0; k < 3; k++) {
            face[k] = onFace(side, p[k * 3], p[k * 3 + 1], p[k * 3 + 2]);
            // Texel position inside the sprite, 0..16 across it. A UV a quarter of the way from u0
            // to u1 gives 4.
            tex[k] = new float[] {(uv[k * 2] - u0) / du * 16f, (uv[k * 2 + 1] - v0) / dv * 16f};
        }
        float a1 = face[1][0] - face[0][0];
        float b1 = face[1][1] - face[0][1];
        float a2 = face[2][0] - face[0][0];
        float b2 = face[2][1] - face[0][1];
        // Solves tex = x·faceU + y·faceV + c by Cramer's rule from three corners. A near-zero
        // determinant means those corners are collinear on the face.
        float det = a1 * b2 - a2 * b1;
        if (Math.abs(det) < 1e-3f) {
            return IDENTITY;
        }
        var m = new int[6];
        for (int k = 0; k < 2; k++) {
            float t1 = tex[1][k] - tex[0][k];
            float t2 = tex[2][k] - tex[0][k];
            float x = (t1 * b2 - t2 * b1) / det;
            float y = (a1 * t2 - a2 * t1) / det;
            int xi = Math.round(x);
            int yi = Math.round(y);
            // Each coefficient must be a whole 0 or ±1 within 0.05, because it is stored plus one
            // in two bits. Anything else, such as a stretched UV, falls back to identity.
            if (Math.abs(x - xi) > 0.05f || Math.abs(y - yi) > 0.05f || Math.abs(xi) > 1 || Math.abs(yi) > 1) {
                return IDENTITY;
            }
            int c = Math.round(tex[0][k] - xi * face[0][0] - yi * face[0][1]);
            // The offset must fit a byte once 64 is added, giving 0..127.
            if (c < -64 || c > 63) {
                return IDENTITY;
            }
            m[k * 3] = xi;
            m[k * 3 + 1] = yi;
            m[k * 3 + 2] = c;
        }
        // UVs equal to the face positions give u = 1,0,0 and v = 0,1,0, which packs to IDENTITY. A
        // mirrored u (16 - faceU) gives field 0 and offset byte 80.
        int red = (m[0] + 1) | ((m[1] + 1) << 2) | ((m[3] + 1) << 4) | ((m[4] + 1) << 6);
        return 0xff000000 | ((m[5] + 64) << 16) | ((m[2] + 64) << 8) | red;
    }

    /** A model position's two coordinates on the given face, in texels. */
    private static float[] onFace(Direction side, float x, float y, float z) {
        // Model positions run 0..1 and come out as 0..16 texels. On NORTH, x=0.25, y=1 gives (12,
        // 0).
        return switch (side) {
            case UP -> new float[] {x * 16f, z * 16f};
            case DOWN -> new float[] {x * 16f, (1 - z) * 16f};
            case SOUTH -> new float[] {x * 16f, (1 - y) * 16f};
            case NORTH -> new float[] {(1 - x) * 16f, (1 - y) * 16f};
            case EAST -> new float[] {(1 - z) * 16f, (1 - y) * 16f};
            case WEST -> new float[] {z * 16f, (1 - y) * 16f};
        };
    }

    /**
     * Merges the model's planar quads into boxes on the 1/16 grid; empty when none remain, there are
     * more than {@link #BOXES}, or one is the full cube.
     */
    public static int[] boxesOf(List<Quad> quads) {
        var faces = new ArrayList<int[]>();
        for (Quad quad : quads) {
            addFace(faces, quad);
        }
        // The set drops duplicate boxes and keeps first-seen order for the result.
        var boxes = new LinkedHashSet<Integer>();
        var used = new boolean[faces.size()];
        for (int a = 0; a < faces.size(); a++) {
            int[] f = faces.get(a);
            if (used[a]) {
                continue;
            }
            int axis = f[0];
            int best = -1;
            for (int b = 0; b < faces.size(); b++) {
                int[] g = faces.get(b);
                // Only a parallel face strictly further along the same axis can close the box.
                if (b == a || used[b] || g[0] != axis || g[1 + axis] <= f[1 + axis]) {
                    continue;
                }
                boolean same = true;
                for (int k = 0; k < 3; k++) {
                    // The partner must cover exactly the same rectangle on the other two axes.
                    if (k != axis && (g[1 + k] != f[1 + k] || g[4 + k] != f[4 + k])) {
                        same = false;
                    }
                }
                // The nearest such face wins, so stacked layers pair up one at a time.
                if (same && (best < 0 || g[1 + axis] < faces.get(best)[1 + axis])) {
                    best = b;
                }
            }
            int[] lo = {f[1], f[2], f[3]};
            int[] hi = {f[4], f[5], f[6]};
            if (best >= 0) {
                used[best] = true;
                hi[axis] = faces.get(best)[1 + axis];
            } else if (hi[axis] < 16) {
                hi[axis] = lo[axis] + 1;
            } else {
                lo[axis] = 15;
            }
            used[a] = true;
            // A box with no extent on any axis is not added, such as one from a quad whose rounded
            // width is zero.
            boolean thin = false;
            for (int k = 0; k < 3; k++) {
                thin |= hi[k] <= lo[k];
            }
            if (!thin) {
                // Each axis byte holds lo and hi - 1, both 0..15 since hi is 1..16. A box spanning
                // x 0..16, y 0..8, z 0..16 packs to 0x1f070f0.
                boxes.add(0x1000000
                        | (lo[0] | ((hi[0] - 1) << 4))
                        | ((lo[1] | ((hi[1] - 1) << 4)) << 8)
                        | ((lo[2] | ((hi[2] - 1) << 4)) << 16));
            }
        }
        // Drop every box that lies inside another one.
        var kept = new ArrayList<Integer>();
        for (int box : boxes) {
            boolean inside = false;
            for (int other : boxes) {
                // The set holds no duplicates, so a box is never dropped for matching itself.
                inside |= other != box && contains(other, box);
            }
            if (!inside) {
                kept.add(box);
            }
        }
        // No box, too many boxes, or the full cube among them: no boxes.
        int whole = 0x1f0f0f0;
        if (kept.isEmpty() || kept.size() > BOXES || kept.contains(whole)) {
            return NO_BOXES;
        }
        var packed = new int[kept.size()];
        for (int k = 0; k < packed.length; k++) {
            packed[k] = kept.get(k);
        }
        return packed;
    }

    /** True when {@code outer} holds every cell of {@code inner}, both packed on the 1/16 grid. */
    private static boolean contains(int outer, int inner) {
        for (int shift = 0; shift < 24; shift += 8) {
            int o = (outer >> shift) & 0xff;
            int i = (inner >> shift) & 0xff;
            // Low nibble is the minimum and high nibble the maximum minus one, so inclusive cell
            // ranges are compared.
            if ((i & 0xf) < (o & 0xf) || (i >> 4) > (o >> 4)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a quad flat on exactly one axis as {@code axis, min x/y/z, max x/y/z} in 1/16 units; other
     * quads are skipped.
     */
    private static void addFace(List<int[]> faces, Quad quad) {
        var min = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        var max = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] p = quad.positions();
        for (int v = 0; v < 4; v++) {
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], p[v * 3 + k]);
                max[k] = Math.max(max[k], p[v * 3 + k]);
            }
        }
        int axis = -1;
        int[] face = new int[7];
        for (int k = 0; k < 3; k++) {
            // Rounded to the 1/16 grid and clamped to 0..16, so geometry beyond the block is cut
            // at its edge.
            face[1 + k] = Math.max(0, Math.min(16, Math.round(min[k] * 16f)));
            face[4 + k] = Math.max(0, Math.min(16, Math.round(max[k] * 16f)));
            if (max[k] - min[k] < 1e-4f) {
                // Flat on two axes means a line or point, which is skipped. A quad flat on no axis
                // is skipped below.
                if (axis >= 0) {
                    return;
                }
                axis = k;
            }
        }
        if (axis < 0) {
            return;
        }
        face[0] = axis;
        faces.add(face);
    }

    /**
     * Packs an atlas rectangle as {@code x | y << 12 | size << 24} in atlas units, or zero when it
     * does not fit that form.
     */
    public static int spriteOf(float u0, float v0, float u1, int atlasWidth, int atlasHeight) {
        int unit = atlasUnit(atlasWidth, atlasHeight);
        int x = Math.round(u0 * atlasWidth);
        int y = Math.round(v0 * atlasHeight);
        int span = Math.round((u1 - u0) * atlasWidth);
        // Size counts four-unit steps, 1..127, so it fits bits 24..30 and leaves bit 31 for the
        // tint flag. A packed sprite is therefore never zero. For a 16-pixel sprite at (512, 256)
        // in a 1024-wide atlas: unit 1, size 4, result 512 | 256 << 12 | 4 << 24.
        if (x % unit != 0
                || y % unit != 0
                || span % (unit * 4) != 0
                || x / unit >= 4096
                || y / unit >= 4096
                || span < unit * 4
                || span / (unit * 4) > 127) {
            return 0;
        }
        int packed = (x / unit) | ((y / unit) << 12);
        return (span / (unit * 4)) << 24 | packed;
    }

    /** The smallest power of two that fits the atlas's larger side into 4096 units. */
    private static int atlasUnit(int atlasWidth, int atlasHeight) {
        int unit = 1;
        // An atlas of 8192 by 4096 gives 2, keeping positions within twelve bits.
        while (Math.max(atlasWidth, atlasHeight) > 4096 * unit) {
            unit *= 2;
        }
        return unit;
    }
}
