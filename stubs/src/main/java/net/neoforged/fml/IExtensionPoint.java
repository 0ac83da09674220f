// Stand-in for NeoForge's IExtensionPoint (NeoForge cannot be had here): only what Squall calls.
package net.neoforged.fml;

/** Marks something a mod offers the loader through its container, e.g. a config screen factory. */
public interface IExtensionPoint {
}
