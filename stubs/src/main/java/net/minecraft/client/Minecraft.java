// Stand-in for the game's Minecraft client (the game cannot be had here): only what Squall calls.
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

/** The running client: the world shown, the player, the screen and the managers. */
public class Minecraft {
    /** The window size every fresh client opens with. */
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    private static Minecraft instance;

    /** Null while no world is loaded. */
    public ClientLevel level;
    public LocalPlayer player;
    /** What the crosshair points at; null when nothing. */
    public HitResult hitResult;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer(WIDTH, HEIGHT);
    public final Gui gui = new Gui(this, WIDTH, HEIGHT);
    /** Stand-in only: the folder the game runs in. */
    public final Path gameDirectory;

    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();

    private Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    /** Stand-in only: starts a fresh client, replacing the one before, with no world and no screen. */
    public static Minecraft start(Path gameDirectory) {
        instance = new Minecraft(gameDirectory);
        return instance;
    }

    /** The running client; null before {@link #start(Path)}. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** True while the screen shown pauses the game (every screen does unless it says otherwise). */
    public boolean isPaused() {
        return gui.screen() != null && gui.screen().isPauseScreen();
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }
}
