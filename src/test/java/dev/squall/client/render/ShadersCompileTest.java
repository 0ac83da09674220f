/*
 * Checks the shader files in the core shaders folder. One test runs each .vsh and .fsh file
 * through glslangValidator after expanding the game's imports. The other test checks that every
 * shader name the pipelines use has a file. CORE is a relative path, so it resolves against the
 * JVM's working directory, and the tests must run from the project root. glslangValidator must be
 * on the PATH, otherwise ProcessBuilder.start throws IOException and the test errors instead of
 * failing.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every core shader compiles as GLSL with glslangValidator (Debian package glslang-tools). */
class ShadersCompileTest {
    private static final Path CORE = Path.of("src/main/resources/assets/squall/shaders/core");

    /** What each game import stands for: the uniform blocks the pipelines bind. */
    private static final Map<String, String> IMPORTS = Map.of(
            "dynamictransforms", "layout(std140) uniform DynamicTransforms {\n"
                    + "    mat4 ModelViewMat;\n    vec4 ColorModulator;\n    vec3 ModelOffset;\n    mat4 TextureMat;\n};",
            "projection", "layout(std140) uniform Projection {\n    mat4 ProjMat;\n};");

    /**
     * (?m) makes ^ and $ match at each line, so each import line is caught alone; for example,
     * "#moj_import <minecraft:projection.glsl>" gives group 1 "projection".
     */
    private static final Pattern IMPORT = Pattern.compile("(?m)^#moj_import <minecraft:(\\w+)\\.glsl>$");

    @TempDir
    Path tmp;

    @Test
    void everyShaderCompiles() throws IOException, InterruptedException {
        List<String> failures = new ArrayList<>();
        List<Path> shaders;
        try (Stream<Path> files = Files.list(CORE)) {
            // Sorting fixes the order of the failure report.
            shaders = files.filter(f -> f.toString().endsWith(".vsh") || f.toString().endsWith(".fsh")).sorted().toList();
        }
        for (Path shader : shaders) {
            // An unknown import stays in the source, so glslangValidator rejects it.
            Matcher m = IMPORT.matcher(Files.readString(shader));
            // quoteReplacement keeps any $ or \ in the block text literal. getOrDefault puts an
            // unknown import line back unchanged.
            String source = m.replaceAll(r -> Matcher.quoteReplacement(IMPORTS.getOrDefault(r.group(1), r.group())));
            // glslangValidator picks the stage from the extension: dome.vsh becomes dome.vert.
            String name = shader.getFileName().toString().replaceAll("\\.vsh$", ".vert").replaceAll("\\.fsh$", ".frag");
            // Each file is written under the temporary directory with the stage extension, so the
            // sources themselves are never changed.
            Path file = tmp.resolve(name);
            Files.writeString(file, source);
            // Merging stderr into stdout lets one read capture all diagnostics. Reading before
            // waitFor keeps a full output pipe from stalling the process.
            Process run = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
            String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (run.waitFor() != 0) {
                failures.add(shader.getFileName() + ":\n" + output);
            }
        }
        // Every failing shader is reported together with its validator output, not just the first
        // one.
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }

    @Test
    void everyShaderThePipelinesNameExists() {
        List<String> missing = new ArrayList<>();
        // The vertex and fragment lists must match the shader names the pipelines refer to; a name
        // added there needs adding here.
        for (String vertex : List.of("dome", "rain", "screen", "wet")) {
            if (!Files.isRegularFile(CORE.resolve(vertex + ".vsh"))) missing.add(vertex + ".vsh");
        }
        for (String fragment : List.of("storm_shade", "storm_flash", "rain_drop", "rain_splash", "rain_ripple", "drip",
                "strike", "wet_ssr", "haze", "window", "glow", "waves")) {
            if (!Files.isRegularFile(CORE.resolve(fragment + ".fsh"))) missing.add(fragment + ".fsh");
        }
        assertTrue(missing.isEmpty(), "missing: " + missing);
    }
}
