package dev.squall.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.squall.config.SquallConfig;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;

/** Client-wide Squall config and key bindings, shared across the tick and render hooks. */
public final class SquallClient {

    public static final String MOD_ID = "squall";

    /**
     * Defaults stand in until init, so config() is never null.
     */
    private static SquallConfig config = new SquallConfig();
    private static Path configPath;

    /**
     * Null until setKeys; SquallRuntime checks for null before draining them.
     */
    private static KeyMapping toggleKey;
    private static KeyMapping settingsKey;

    private SquallClient() {
    }

    /** Load the on-disk config (or defaults) once the config directory is known. */
    public static void init(Path configDir) {
        configPath = configDir.resolve("squall.json");
        config = SquallConfig.load(configPath);
    }

    /** The key bindings are unbound by default. */
    public static KeyMapping createToggleKey() {
        // InputConstants.UNKNOWN leaves the binding unassigned until the player picks a key.
        return KeyFactory.create("key.squall.toggle", InputConstants.UNKNOWN.getValue());
    }

    public static KeyMapping createSettingsKey() {
        return KeyFactory.create("key.squall.settings", InputConstants.UNKNOWN.getValue());
    }

    public static void setKeys(KeyMapping toggle, KeyMapping settings) {
        toggleKey = toggle;
        settingsKey = settings;
    }

    /** The toggle binding (turns Squall on or off). */
    public static KeyMapping toggleKey() {
        return toggleKey;
    }

    /** The settings binding (opens the screen from within the world). */
    public static KeyMapping settingsKey() {
        return settingsKey;
    }

    public static SquallConfig config() {
        return config;
    }

    public static Path configPath() {
        return configPath;
    }

    public static void saveConfig() {
        config.saveQuietly(configPath);
    }
}
