// Stand-in for the renderer's CompareOp (the game cannot be had here): only what Squall calls.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
