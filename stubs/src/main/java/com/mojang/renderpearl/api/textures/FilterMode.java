// Stand-in for the renderer's FilterMode (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
