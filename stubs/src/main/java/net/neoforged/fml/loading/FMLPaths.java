// Stand-in for NeoForge's FMLPaths (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Folders the loader hands to mods. */
public enum FMLPaths {
    /** Where mods keep their config files. */
    CONFIGDIR;

    private Path path;

    /** The folder; null until the host sets it. */
    public Path get() {
        return path;
    }

    /** Stand-in only: the host picks the config folder before building the mods. */
    public static void setConfigDir(Path dir) {
        CONFIGDIR.path = dir;
    }
}
