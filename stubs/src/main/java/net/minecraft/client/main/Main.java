// Stand-in launcher for the game (the game cannot be had here): builds a small world, loads one mod, runs and reports.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The game as a player starts it, with one mod: {@code Main <mod class> [options]}. It builds a
 * small world in a storm, loads the mod as NeoForge would, runs the game loop (a frame after each
 * tick) and prints what the player would see and hear.
 */
public final class Main {
    private static final String HELP = """
            Usage: Main <mod class> [options]
              --clear            no rain or thunder (default: thunderstorm, rain 1 and thunder 1)
              --rain             rain without thunder
              --time T           dusk (default, 12500), noon, night, dawn, or a day time in ticks
              --cold             a cold biome (0.0; what falls is snow) instead of a warm one (0.8)
              --ticks N          ticks to run, one frame after each (default 300)
              --mods a,b         other mods installed
              --lightning T      a lightning bolt near the player at tick T
              --press KEY@T      press the mod's key mapping key.<mod id>.KEY at tick T (toggle, settings)
              --config DIR       the config folder (default: a fresh one in a temp game folder)
              --help             this text""";
    /** Grass tops the ground at y 63, so the player stands at 64. */
    public static final int GROUND = 63;

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0 || Arrays.asList(args).contains("--help")) {
            System.out.println(HELP);
            return;
        }
        float rain = 1;
        float thunder = 1;
        long time = 12500;
        float temperature = 0.8F;
        int ticks = 300;
        int lightning = -1;
        Path config = null;
        List<String> mods = List.of();
        Map<Integer, List<String>> presses = new TreeMap<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--clear" -> { rain = 0; thunder = 0; }
                case "--rain" -> thunder = 0;
                case "--cold" -> temperature = 0.0F;
                case "--time" -> time = switch (args[++i]) {
                    case "dusk" -> 12500;
                    case "noon" -> 6000;
                    case "night" -> 18000;
                    case "dawn" -> 23500;
                    default -> Long.parseLong(args[i]);
                };
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--lightning" -> lightning = Integer.parseInt(args[++i]);
                case "--mods" -> mods = List.of(args[++i].split(","));
                case "--config" -> config = Path.of(args[++i]);
                case "--press" -> {
                    String[] press = args[++i].split("@");
                    presses.computeIfAbsent(Integer.parseInt(press[1]), t -> new ArrayList<>()).add(press[0]);
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i] + " (see --help)");
            }
        }

        Path gameDir = Files.createTempDirectory("squall-game");
        if (config == null) {
            config = gameDir.resolve("config");
        }
        Minecraft mc = start(gameDir, config, mods, rain, thunder, time, temperature);
        ClientLevel level = mc.level;
        // A mob pacing the dip, where the rain pools.
        LivingEntity mob = new LivingEntity(level, 0.9F, 1.4F);
        mob.setPos(2.5, GROUND, 0.0);
        level.addEntity(mob);
        double mobSpeed = 0.15;

        ModContainer mod = ModLoader.load(args[0]);
        if (mod == null) {
            throw new IllegalArgumentException(args[0] + " is not a client mod");
        }
        String modId = mod.getModId();

        for (int tick = 1; tick <= ticks; tick++) {
            for (String key : presses.getOrDefault(tick, List.of())) {
                mc.options.keyMappings.stream().filter(k -> k.getName().equals("key." + modId + "." + key))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key key." + modId + "." + key))
                        .click();
            }
            if (tick == lightning) {
                LightningBolt bolt = new LightningBolt(level);
                bolt.setPos(mc.player.getX() + 14, GROUND + 1, mc.player.getZ() - 9);
                level.addEntity(bolt);
            }
            // The mob turns at the dip's ends.
            if (mob.getX() > 18 || mob.getX() < 1) {
                mobSpeed = -mobSpeed;
            }
            mob.setDeltaMovement(mobSpeed, 0, 0);
            mc.tick();
            mc.renderFrame(0.5F);
        }
        report(mc, args, ticks, config);
    }

    /**
     * The host before any mod loads: a game folder, its config folder, the other mods installed,
     * and the small world with the given weather, day time and biome temperature, the player
     * outside the house's south wall looking at its windows.
     */
    public static Minecraft start(Path gameDir, Path config, List<String> mods, float rain, float thunder,
                                  long time, float temperature) throws IOException {
        Files.createDirectories(config);
        FMLPaths.setConfigDir(config);
        ModList.setLoaded(mods);
        Minecraft mc = Minecraft.start(gameDir);
        RenderSystem.clearDraws();
        ClientLevel level = new ClientLevel();
        level.setDefaultBiome(new Biome(temperature, true));
        level.setRainLevel(rain);
        level.setThunderLevel(thunder);
        level.setDayTime(time);
        build(level);
        mc.level = level;
        mc.player = new LocalPlayer(level);
        mc.player.setPos(3.5, GROUND + 1, 2.5);
        level.addEntity(mc.player);
        mc.viewYaw = 0;
        mc.viewPitch = 10;
        return mc;
    }

    /**
     * The world, ground 41 × 41 around the origin: stone, dirt, grass on top at y 63. A dip one
     * block deep along z -1..0 (where the ground holds the most rain), a pond, a tree, and a plank
     * house (x 0..6, z -10..-4) with glass panes in its walls, a torch and stairs at its door.
     */
    private static void build(ClientLevel level) {
        for (int x = -20; x <= 20; x++) {
            for (int z = -20; z <= 20; z++) {
                for (int y = GROUND - 5; y < GROUND; y++) {
                    level.setBlock(new BlockPos(x, y, z), (y < GROUND - 2 ? Blocks.STONE : Blocks.DIRT).defaultBlockState());
                }
                level.setBlock(new BlockPos(x, GROUND, z), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        // The dip: grass one lower, between the player and the house.
        for (int x = 0; x <= 19; x++) {
            for (int z = -1; z <= 0; z++) {
                level.setBlock(new BlockPos(x, GROUND, z), Blocks.AIR.defaultBlockState());
                level.setBlock(new BlockPos(x, GROUND - 1, z), Blocks.GRASS_BLOCK.defaultBlockState());
            }
        }
        // The pond, two deep.
        for (int x = -12; x <= -8; x++) {
            for (int z = -10; z <= -6; z++) {
                level.setBlock(new BlockPos(x, GROUND, z), Blocks.WATER.defaultBlockState());
                level.setBlock(new BlockPos(x, GROUND - 1, z), Blocks.WATER.defaultBlockState());
            }
        }
        // The tree: a log four high under a crown of leaves.
        for (int y = GROUND + 1; y <= GROUND + 4; y++) {
            level.setBlock(new BlockPos(-4, y, -2), Blocks.OAK_LOG.defaultBlockState());
        }
        for (int x = -6; x <= -2; x++) {
            for (int z = -4; z <= 0; z++) {
                for (int y = GROUND + 4; y <= GROUND + 5; y++) {
                    if (!level.getBlockState(new BlockPos(x, y, z)).is(Blocks.OAK_LOG)) {
                        level.setBlock(new BlockPos(x, y, z), Blocks.OAK_LEAVES.defaultBlockState());
                    }
                }
            }
        }
        level.setBlock(new BlockPos(-4, GROUND + 6, -2), Blocks.OAK_LEAVES.defaultBlockState());
        // The house: plank walls three high, a plank roof over them reaching one out on each side.
        for (int x = 0; x <= 6; x++) {
            for (int z = -10; z <= -4; z++) {
                boolean wall = x == 0 || x == 6 || z == -10 || z == -4;
                for (int y = GROUND + 1; y <= GROUND + 3 && wall; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState());
                }
            }
        }
        for (int x = -1; x <= 7; x++) {
            for (int z = -11; z <= -3; z++) {
                level.setBlock(new BlockPos(x, GROUND + 4, z), Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        // Windows: panes in the south and north walls join east and west, those in the side walls
        // north and south.
        BlockState alongX = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(BlockStateProperties.EAST, true).setValue(BlockStateProperties.WEST, true);
        BlockState alongZ = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(BlockStateProperties.NORTH, true).setValue(BlockStateProperties.SOUTH, true);
        for (int x : new int[] {1, 2, 4, 5}) {
            level.setBlock(new BlockPos(x, GROUND + 2, -4), alongX);
            level.setBlock(new BlockPos(x, GROUND + 2, -10), alongX);
        }
        level.setBlock(new BlockPos(0, GROUND + 2, -7), alongZ);
        level.setBlock(new BlockPos(6, GROUND + 2, -7), alongZ);
        // The door in the south wall, with a step before it and a torch beside it.
        level.setBlock(new BlockPos(3, GROUND + 1, -4), Blocks.AIR.defaultBlockState());
        level.setBlock(new BlockPos(3, GROUND + 2, -4), Blocks.AIR.defaultBlockState());
        level.setBlock(new BlockPos(3, GROUND + 1, -3), Blocks.OAK_STAIRS.defaultBlockState());
        level.setBlock(new BlockPos(2, GROUND + 1, -3), Blocks.TORCH.defaultBlockState());
    }

    /** What the player saw and heard over the run. */
    private static void report(Minecraft mc, String[] args, int ticks, Path config) throws IOException {
        System.out.println("Ran " + String.join(" ", args) + " for " + ticks + " ticks.");
        LocalPlayer player = mc.player;
        System.out.println("Overlay message: " + (player.overlayMessage() == null ? "(none)" : player.overlayMessage().getString()));
        Screen screen = mc.gui.screen();
        System.out.println("Screen: " + (screen == null ? "(none)" : screen.getTitle().getString()));
        if (screen != null) {
            for (AbstractWidget widget : screen.children()) {
                System.out.println("  [" + widget.getMessage().getString() + "]");
            }
        }
        System.out.println("Draws per pipeline:");
        Map<String, Integer> draws = new TreeMap<>();
        RenderSystem.draws().forEach(d -> draws.merge(d.pipeline(), 1, Integer::sum));
        draws.forEach((pipeline, count) -> System.out.printf("  %-36s %d%n", pipeline, count));
        System.out.printf("Cloud colour: #%08X%n", mc.cloudColor);
        System.out.println("Sounds played (count, last volume and pitch):");
        Map<String, List<SoundManager.Played>> sounds = new TreeMap<>();
        mc.getSoundManager().played.forEach(p -> sounds.computeIfAbsent(p.location().toString(), l -> new ArrayList<>()).add(p));
        sounds.forEach((location, played) -> {
            SoundManager.Played last = played.get(played.size() - 1);
            System.out.printf("  %-36s %4d  volume %.2f  pitch %.2f%n", location, played.size(), last.volume(), last.pitch());
        });
        System.out.println("Sounds playing at the end:");
        mc.getSoundManager().playing().forEach(s -> System.out.printf("  %-36s       volume %.2f  pitch %.2f%n",
                s.getLocation(), s.getVolume(), s.getPitch()));
        System.out.println("Particles added:");
        Map<String, Integer> particles = new TreeMap<>();
        mc.level.particles.forEach(p -> particles.merge(p.type().toString(), 1, Integer::sum));
        particles.forEach((type, count) -> System.out.printf("  %-36s %d%n", type, count));
        System.out.println("Config folder " + config + ":");
        try (var files = Files.list(config)) {
            for (Path file : files.sorted().toList()) {
                System.out.println("  " + file.getFileName() + ":\n" + Files.readString(file));
            }
        }
    }
}
