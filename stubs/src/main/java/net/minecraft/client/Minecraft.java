// Stand-in for the game's Minecraft client (the game cannot be had here): only what Squall calls.
package net.minecraft.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CloudColorEvent;
import net.neoforged.neoforge.client.event.RainSplashEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderWeatherEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/** The running client: the world shown, the player, the screen and the managers. */
public class Minecraft {
    /** The window size every fresh client opens with. */
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    /** How far around the camera the game's rain falls and splashes, in blocks. */
    private static final int RAIN_RADIUS = 10;
    /** Below this temperature what falls is snow, not rain. */
    private static final float WARM = 0.15F;
    /** Stand-in only: the view's field of view, in degrees. */
    private static final float FOV = 70.0F;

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
    /**
     * Stand-in only: where the camera looks, in degrees. Yaw 0 looks north (-z), 90 east (+x);
     * pitch 30 looks 30 degrees down.
     */
    public float viewYaw;
    public float viewPitch;
    /** Stand-in only: the cloud colour (ARGB) the last frame drew, after the listeners. */
    public int cloudColor;

    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    /** A fixed seed, so the game's rain sounds and splashes fall the same way every run. */
    private final RandomSource random = RandomSource.create(0L);
    /** Ticks until the game's rain sound plays again. */
    private int rainSoundDelay;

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

    /**
     * Stand-in only: one client tick. {@link ClientTickEvent.Pre}, then (unless paused) the world
     * and the game's own rain sound and splashes, then the sounds, then {@link ClientTickEvent.Post}.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && !isPaused()) {
            level.tick();
            if (player != null) {
                rainEffects();
            }
        }
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The game's rain at the player: every 10..19 ticks the rain sound (on a roof above the eyes,
     * the one heard from under it), and each tick up to four splashes (rain level 1 gives four) on
     * open ground within {@link #RAIN_RADIUS} blocks.
     */
    private void rainEffects() {
        float rain = level.getRainLevel(1.0F);
        if (rain <= 0 || !rainsAt(player.blockPosition())) {
            return;
        }
        if (--rainSoundDelay <= 0) {
            rainSoundDelay = 10 + random.nextInt(10);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, player.blockPosition().getX(),
                    player.blockPosition().getZ());
            SoundEvent sound = ground > player.getEyeY() ? SoundEvents.WEATHER_RAIN_ABOVE : SoundEvents.WEATHER_RAIN;
            soundManager.play(new SimpleSoundInstance(sound, SoundSource.WEATHER, 0.2F, 1.0F, random,
                    player.getX(), player.getY(), player.getZ()));
        }
        for (int i = Math.round(4 * rain); i > 0; i--) {
            int x = player.blockPosition().getX() + random.nextInt(2 * RAIN_RADIUS + 1) - RAIN_RADIUS;
            int z = player.blockPosition().getZ() + random.nextInt(2 * RAIN_RADIUS + 1) - RAIN_RADIUS;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (y == ClientLevel.MIN_Y || !rainsAt(new BlockPos(x, y, z))) {
                continue;
            }
            RainSplashEvent splash = NeoForge.EVENT_BUS.post(
                    new RainSplashEvent(x + random.nextDouble(), y, z + random.nextDouble()));
            if (!splash.isCanceled()) {
                level.addParticle(ParticleTypes.RAIN, splash.getX(), splash.getY(), splash.getZ(), 0, 0, 0);
            }
        }
    }

    /** Whether what falls here is rain: a biome with precipitation, 0.15 or warmer. */
    private boolean rainsAt(BlockPos pos) {
        Biome biome = level.getBiome(pos).value();
        return biome.hasPrecipitation() && biome.getBaseTemperature() >= WARM;
    }

    /**
     * Stand-in only: one frame, {@code partialTick} past the last tick. With a world and a player:
     * the sky stage, the clouds (their colour kept in {@link #cloudColor}), the game's rain
     * columns, then the finished-level stage, all seen from the player's eyes.
     */
    public void renderFrame(float partialTick) {
        deltaTracker.setPartialTick(partialTick);
        if (level == null || player == null) {
            return;
        }
        Vec3 camera = player.getEyePosition();
        Matrix4f modelView = new Matrix4f()
                .rotateX((float) Math.toRadians(viewPitch))
                .rotateY((float) Math.toRadians(viewYaw));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(FOV),
                (float) gameRenderer.mainRenderTarget().width / gameRenderer.mainRenderTarget().height, 0.05F, 512.0F);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, level,
                modelView, projection, camera, partialTick));
        cloudColor = NeoForge.EVENT_BUS.post(new CloudColorEvent(gameCloudColor(partialTick))).getColor();
        renderRain(camera, partialTick);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, level,
                modelView, projection, camera, partialTick));
    }

    /**
     * The clouds' own colour: white by day, down to 0.1 of white at night, and greyed to 0.55 of
     * that at full rain. Noon without rain gives 0xFFFFFFFF, noon in full rain 0xFF8C8C8C.
     */
    private int gameCloudColor(float partialTick) {
        float day = Math.max(0.0F, Math.min(1.0F, (float) Math.cos(level.getSunAngle(partialTick)) * 2.0F + 0.5F));
        int c = channel((0.1F + 0.9F * day) * (1.0F - 0.45F * level.getRainLevel(partialTick)));
        return 0xFF000000 | c << 16 | c << 8 | c;
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    /**
     * The game's rain around the camera: one column per block within {@link #RAIN_RADIUS} where
     * rain falls, five ints each (x, z, bottom, top, packed light), handed to
     * {@link RenderWeatherEvent} in a fresh array; drawn as one quad (six indices) per column
     * unless a listener cancels. A column over ground at y 64 seen from eyes at 65.6 runs from 64
     * up to 75 (eyes + 10), lit as the block at its bottom.
     */
    private void renderRain(Vec3 camera, float partialTick) {
        float rain = level.getRainLevel(partialTick);
        if (rain <= 0) {
            return;
        }
        int cx = (int) Math.floor(camera.x);
        int cy = (int) Math.floor(camera.y);
        int cz = (int) Math.floor(camera.z);
        int[] columns = new int[(2 * RAIN_RADIUS + 1) * (2 * RAIN_RADIUS + 1) * 5];
        int count = 0;
        for (int x = cx - RAIN_RADIUS; x <= cx + RAIN_RADIUS; x++) {
            for (int z = cz - RAIN_RADIUS; z <= cz + RAIN_RADIUS; z++) {
                int bottom = Math.max(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), cy - RAIN_RADIUS);
                int top = cy + RAIN_RADIUS;
                if (bottom >= top || !rainsAt(new BlockPos(x, bottom, z))) {
                    continue;
                }
                BlockPos at = new BlockPos(x, bottom, z);
                int o = count++ * 5;
                columns[o] = x;
                columns[o + 1] = z;
                columns[o + 2] = bottom;
                columns[o + 3] = top;
                columns[o + 4] = level.getBrightness(LightLayer.BLOCK, at) << 4
                        | level.getBrightness(LightLayer.SKY, at) << 20;
            }
        }
        if (count == 0) {
            return;
        }
        if (!NeoForge.EVENT_BUS.post(new RenderWeatherEvent(columns, count, rain)).isCanceled()) {
            RenderSystem.logDraw("game weather", "minecraft:pipeline/weather", count * 6);
        }
    }
}
