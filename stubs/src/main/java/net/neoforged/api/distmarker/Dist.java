// Stand-in for NeoForge's Dist (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.api.distmarker;

/** Which side a mod class may load on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
