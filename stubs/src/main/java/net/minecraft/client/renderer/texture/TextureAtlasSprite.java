// Stand-in for the game's TextureAtlasSprite (the game cannot be had here): only what Squall calls.
package net.minecraft.client.renderer.texture;

/** A sprite's corners in the atlas, as fractions of its width and height. */
public final class TextureAtlasSprite {
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(float u0, float v0, float u1, float v1) {
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
