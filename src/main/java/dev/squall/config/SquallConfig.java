/*
 * Holds Squall's settings and moves them to and from a JSON file. load builds a config from the
 * file through Gson, falls back to the defaults when the file is absent, unreadable or empty, and
 * then pulls each number into its slider's range. saveQuietly writes every field back. Because the
 * no-argument constructor sets the defaults before Gson fills the fields, keys missing from the
 * file keep their defaults. The setters store values as given, so only values that pass through
 * load are held to the slider ranges.
 */
package dev.squall.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every setting the settings screen shows, kept in {@code squall.json}. Gson reads and writes the
 * fields directly, so each JSON key is the field's name, for example {@code "strength": 100}.
 */
public final class SquallConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("squall");
    /**
     * Pretty printing puts one key per line, so a user can read and edit the saved file by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson uses each field's name as its JSON key, so renaming a field leaves an older file's
     * value for it unread, and the default is used in its place.
     */
    private boolean enabled;
    private boolean stormSky;
    private boolean rainHaze;
    private boolean lightGlow;
    private boolean darkEdges;
    private boolean cloudFlashes;
    private boolean closeStrikes;
    private boolean realisticRain;
    private boolean splashes;
    private boolean wetGround;
    private boolean rainOnWindows;
    private boolean frostedWindows;
    private boolean wetWalls;
    private boolean wetLeaves;
    private boolean snowCover;
    private boolean blockReflections;
    private boolean drips;
    private boolean splashingSteps;
    private boolean stormSounds;
    private boolean dripSounds;
    /** Percentages: 100 gives 1.0. */
    private int strength;
    /**
     * Loaded values are bound by clampToSliders: 0..200 for flashFrequency and puddles, and
     * 20..200 for rainDensity; each defaults to 100.
     */
    private int flashFrequency;
    private int rainDensity;
    private int puddles;
    /** 0, 1 or 2: low, medium or high. */
    private int quality;

    /**
     * The defaults. Gson builds each loaded config through this constructor, so a file that leaves
     * a key out keeps its default: {@code {"strength": 150}} loads with every toggle still on.
     */
    public SquallConfig() {
        resetToDefaults();
    }

    /** Every effect shows on a fresh install: all toggles on, every percentage at 100, medium quality. */
    public void resetToDefaults() {
        enabled = true;
        stormSky = true;
        rainHaze = true;
        lightGlow = true;
        darkEdges = true;
        cloudFlashes = true;
        closeStrikes = true;
        realisticRain = true;
        splashes = true;
        wetGround = true;
        rainOnWindows = true;
        frostedWindows = true;
        wetWalls = true;
        wetLeaves = true;
        snowCover = true;
        blockReflections = true;
        drips = true;
        splashingSteps = true;
        stormSounds = true;
        dripSounds = true;
        strength = 100;
        flashFrequency = 100;
        rainDensity = 100;
        puddles = 100;
        quality = 1;
    }

    /** Reads the file, or gives the defaults when it is missing or cannot be read. */
    public static SquallConfig load(Path path) {
        // A missing file is not an error, so no warning is logged and nothing is written here.
        if (!Files.exists(path)) {
            return new SquallConfig();
        }
        SquallConfig config;
        // The try-with-resources block closes the reader even when parsing throws.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // A value of the wrong type, such as "strength": "high", throws a JsonParseException
            // that is caught below, so the whole file falls back to the defaults, not only that
            // key.
            config = GSON.fromJson(reader, SquallConfig.class);
        } catch (IOException | JsonParseException e) {
            // SLF4J fills {} with the path and logs the trailing exception with its stack trace.
            LOGGER.warn("Squall could not read {}, using the defaults", path, e);
            // load leaves the unreadable file on disk as it is; only a later save replaces it.
            return new SquallConfig();
        }
        // An empty file parses to null.
        if (config == null) {
            return new SquallConfig();
        }
        // Only a config read from the file is clamped; the defaults already lie inside every
        // range.
        config.clampToSliders();
        return config;
    }

    /** Writes the file, making its folder; a failure is logged, never thrown. */
    public void saveQuietly(Path path) {
        try {
            // createDirectories does nothing when the folder already exists, so repeated saves
            // work.
            Files.createDirectories(path.getParent());
            // Every field is written, defaults included, so the saved file lists each key and
            // replaces whatever the file held before.
            Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Squall could not save {}", path, e);
        }
    }

    /** Pulls each number into its slider's range, so a hand-edited strength of 500 loads as 200. */
    private void clampToSliders() {
        // A hand-edited strength of 5 loads as 10, and a rainDensity of 0 loads as 20, while a
        // flashFrequency of 0 stays 0.
        strength = clamp(strength, 10, 200);
        flashFrequency = clamp(flashFrequency, 0, 200);
        rainDensity = clamp(rainDensity, 20, 200);
        puddles = clamp(puddles, 0, 200);
        // A quality of -1 loads as 0 (low), and 7 loads as 2 (high).
        quality = clamp(quality, 0, 2);
    }

    private static int clamp(int value, int min, int max) {
        // Math.min caps the value at max, then Math.max lifts it to min: clamp(500, 10, 200) gives
        // 200, and clamp(3, 10, 200) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Gson reads and writes the fields directly and does not call these accessors.
     */
    public boolean enabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean stormSky() { return stormSky; }

    public void setStormSky(boolean stormSky) { this.stormSky = stormSky; }

    public boolean rainHaze() { return rainHaze; }

    public void setRainHaze(boolean rainHaze) { this.rainHaze = rainHaze; }

    public boolean lightGlow() { return lightGlow; }

    public void setLightGlow(boolean lightGlow) { this.lightGlow = lightGlow; }

    public boolean darkEdges() { return darkEdges; }

    public void setDarkEdges(boolean darkEdges) { this.darkEdges = darkEdges; }

    public boolean cloudFlashes() { return cloudFlashes; }

    public void setCloudFlashes(boolean cloudFlashes) { this.cloudFlashes = cloudFlashes; }

    public boolean closeStrikes() { return closeStrikes; }

    public void setCloseStrikes(boolean closeStrikes) { this.closeStrikes = closeStrikes; }

    public boolean realisticRain() { return realisticRain; }

    public void setRealisticRain(boolean realisticRain) { this.realisticRain = realisticRain; }

    public boolean splashes() { return splashes; }

    public void setSplashes(boolean splashes) { this.splashes = splashes; }

    public boolean wetGround() { return wetGround; }

    public void setWetGround(boolean wetGround) { this.wetGround = wetGround; }

    public boolean rainOnWindows() { return rainOnWindows; }

    public void setRainOnWindows(boolean rainOnWindows) { this.rainOnWindows = rainOnWindows; }

    public boolean frostedWindows() { return frostedWindows; }

    public void setFrostedWindows(boolean frostedWindows) { this.frostedWindows = frostedWindows; }

    public boolean wetWalls() { return wetWalls; }

    public void setWetWalls(boolean wetWalls) { this.wetWalls = wetWalls; }

    public boolean wetLeaves() { return wetLeaves; }

    public void setWetLeaves(boolean wetLeaves) { this.wetLeaves = wetLeaves; }

    public boolean snowCover() { return snowCover; }

    public void setSnowCover(boolean snowCover) { this.snowCover = snowCover; }

    public boolean blockReflections() { return blockReflections; }

    public void setBlockReflections(boolean blockReflections) { this.blockReflections = blockReflections; }

    public boolean drips() { return drips; }

    public void setDrips(boolean drips) { this.drips = drips; }

    public boolean splashingSteps() { return splashingSteps; }

    public void setSplashingSteps(boolean splashingSteps) { this.splashingSteps = splashingSteps; }

    public boolean stormSounds() { return stormSounds; }

    public void setStormSounds(boolean stormSounds) { this.stormSounds = stormSounds; }

    public boolean dripSounds() { return dripSounds; }

    public void setDripSounds(boolean dripSounds) { this.dripSounds = dripSounds; }

    public int strength() { return strength; }

    /**
     * setStrength(500) keeps 500 in memory and writes it on save; the next load brings it back
     * down to 200.
     */
    public void setStrength(int strength) { this.strength = strength; }

    public int flashFrequency() { return flashFrequency; }

    public void setFlashFrequency(int flashFrequency) { this.flashFrequency = flashFrequency; }

    public int rainDensity() { return rainDensity; }

    public void setRainDensity(int rainDensity) { this.rainDensity = rainDensity; }

    public int puddles() { return puddles; }

    public void setPuddles(int puddles) { this.puddles = puddles; }

    public int quality() { return quality; }

    /**
     * Quality.of turns 0 into low, 1 into medium and any other value into high.
     */
    public void setQuality(int quality) { this.quality = quality; }
}
