package dev.squall.core;

/** Small helpers on three-component vectors held as float[3]. Each returns a new array. */
public final class Vec {

    private Vec() {
    }

    public static float[] of(float x, float y, float z) {
        return new float[] {x, y, z};
    }

    public static float[] add(float[] a, float[] b) {
        return of(a[0] + b[0], a[1] + b[1], a[2] + b[2]);
    }

    /** a minus b: (3, 2, 1) - (1, 1, 1) gives (2, 1, 0). */
    public static float[] sub(float[] a, float[] b) {
        return of(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    public static float[] scale(float[] a, float s) {
        return of(a[0] * s, a[1] * s, a[2] * s);
    }

    /** The dot product; a vector with itself gives its squared length. */
    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** The cross product, right-handed: x cross y gives z. */
    public static float[] cross(float[] a, float[] b) {
        return of(a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]);
    }

    /** The vector scaled to length 1: (3, 0, 4) gives (0.6, 0, 0.8). */
    public static float[] normalize(float[] a) {
        return scale(a, 1 / (float) Math.sqrt(dot(a, a)));
    }
}
