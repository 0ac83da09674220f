/*
 * Checks that SquallConfig.load clamps each numeric setting into its range, keeps defaults for
 * keys the JSON lacks, and falls back to a default config when the file is missing, empty or
 * unparsable. It also checks that saveQuietly creates missing parent folders and writes a file
 * that load reads back unchanged. Each test works in a fresh JUnit temporary directory, and
 * configs are compared by their Gson JSON text.
 */
package dev.squall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SquallConfigTest {
    @TempDir
    Path dir;

    /** Every field at once, so two configs compare whole. */
    private static String fields(SquallConfig config) {
        // Comparing the JSON text checks every serialized field at once, without relying on an
        // equals method.
        return new Gson().toJson(config);
    }

    private SquallConfig loadText(String json) throws IOException {
        Path file = dir.resolve("squall.json");
        // Every call writes to the same squall.json, so a later call replaces the text of an
        // earlier one.
        Files.writeString(file, json);
        return SquallConfig.load(file);
    }

    @Test
    void loadClampsNumbersToTheirSlidersAndKeepsDefaultsForMissingKeys() throws IOException {
        // The expected config starts from defaults, so enabled and wetLeaves, which the JSON
        // omits, must keep their default values. Lower bounds: strength 0 becomes 10,
        // flashFrequency -5 becomes 0, rainDensity 5 becomes 20, puddles -1 becomes 0, quality -1
        // becomes 0.
        SquallConfig expected = new SquallConfig();
        expected.setStrength(10);
        expected.setFlashFrequency(0);
        expected.setRainDensity(20);
        expected.setPuddles(0);
        expected.setQuality(0);
        assertEquals(fields(expected), fields(loadText(
                "{\"strength\": 0, \"flashFrequency\": -5, \"rainDensity\": 5, \"puddles\": -1, \"quality\": -1}")));

        // Upper bounds, reusing the same expected object: strength 500, flashFrequency 201,
        // rainDensity 900 and puddles 300 all become 200, and quality 3 becomes 2.
        expected.setStrength(200);
        expected.setFlashFrequency(200);
        expected.setRainDensity(200);
        expected.setPuddles(200);
        expected.setQuality(2);
        assertEquals(fields(expected), fields(loadText(
                "{\"strength\": 500, \"flashFrequency\": 201, \"rainDensity\": 900, \"puddles\": 300, \"quality\": 3}")));
    }

    @Test
    void missingEmptyOrBrokenFileGivesTheDefaults() throws IOException {
        String defaults = fields(new SquallConfig());
        // This path is never created.
        assertEquals(defaults, fields(SquallConfig.load(dir.resolve("absent.json"))));
        assertEquals(defaults, fields(loadText("")));
        // Breaks after two good keys: nothing read before the break survives.
        assertEquals(defaults, fields(loadText("{\"enabled\": false, \"strength\": 150, oops")));
    }

    @Test
    void saveMakesTheFolderAndLoadReadsItBack() {
        SquallConfig saved = new SquallConfig();
        saved.setEnabled(false);
        saved.setWetLeaves(false);
        saved.setStrength(150);
        saved.setPuddles(0);
        saved.setQuality(2);
        // Neither config nor config/squall exists yet inside the temp directory, so saveQuietly
        // has to create both folders.
        Path file = dir.resolve("config/squall/squall.json");

        saved.saveQuietly(file);

        assertTrue(Files.isRegularFile(file));
        assertEquals(fields(saved), fields(SquallConfig.load(file)));
    }
}
