package dev.squall.client.render;

public final class ShaderSetup {
    private ShaderSetup() {}

    /**
     * Has an empty body, so calling it sets nothing up.
     */
    public static void init() {}
}
