package dev.squall;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;

/**
 * The stand-in game with Squall loaded as NeoForge loads it, in the launcher's small world: the
 * player stands outside the house at (3.5, 64, 2.5) looking at its windows.
 */
public final class Game {
    public static final int GROUND = Main.GROUND;

    public final Minecraft mc;
    public final ClientLevel level;
    public final LocalPlayer player;
    public final ModContainer mod;
    public final Path config;

    private Game(Path dir, float rain, float thunder, long dayTime, float temperature, List<String> mods) {
        config = dir.resolve("config");
        try {
            mc = Main.start(dir, config, mods, rain, thunder, dayTime, temperature);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        level = mc.level;
        player = mc.player;
        mod = ModLoader.load("dev.squall.neoforge.SquallNeoForge");
    }

    /** A thunderstorm at dusk in a warm biome. */
    public static Game storm(Path dir, String... mods) {
        return new Game(dir, 1, 1, 12500, 0.8f, List.of(mods));
    }

    /** Any weather, day time (6000 is noon) and biome temperature (below 0.15 it snows). */
    public static Game start(Path dir, float rain, float thunder, long dayTime, float temperature) {
        return new Game(dir, rain, thunder, dayTime, temperature, List.of());
    }

    /** Runs the game loop: each tick followed by a frame. */
    public Game run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            mc.renderFrame(0.5f);
        }
        return this;
    }

    /** Draws made so far on Squall's pipeline {@code squall:pipeline/<name>}. */
    public static long draws(String name) {
        return RenderSystem.draws().stream().filter(d -> d.pipeline().equals("squall:pipeline/" + name)).count();
    }

    /** Squall's key mapping key.squall.<name>, as the game registered it. */
    public KeyMapping key(String name) {
        return mc.options.keyMappings.stream().filter(k -> k.getName().equals("key.squall." + name))
                .findFirst().orElseThrow();
    }
}
