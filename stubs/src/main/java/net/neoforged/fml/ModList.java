// Stand-in for NeoForge's ModList (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

/** The ids of the mods installed. Empty until the host fills it. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> modIds = Set.of();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    /** Stand-in only: the host names the mods installed, e.g. {@code setLoaded(List.of("squall"))}. */
    public static void setLoaded(Collection<String> modIds) {
        INSTANCE.modIds = Set.copyOf(modIds);
    }
}
