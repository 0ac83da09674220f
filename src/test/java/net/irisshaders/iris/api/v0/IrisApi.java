// Stands in for the Iris mod's API in the tests: Squall asks it whether a shader pack is in use.
package net.irisshaders.iris.api.v0;

/** Answers from {@link #shaderPackInUse}, which a test sets; false unless one does. */
public final class IrisApi {
    public static boolean shaderPackInUse;

    private static final IrisApi INSTANCE = new IrisApi();

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }
}
