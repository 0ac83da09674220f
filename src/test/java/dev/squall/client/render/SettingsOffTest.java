/*
 * Runs one parameterized test per Squall setting: each row starts a world where the effect shows,
 * checks that it shows, turns the setting off in the live config, and waits for it to disappear. A
 * row gives a name, a world factory, the change that switches the setting off, and a
 * DoubleSupplier that measures the effect. That measure is either a draw count, a mesh quad count
 * from WetGroundTest, or a Haze reading.
 */
package dev.squall.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.squall.Game;
import dev.squall.client.SquallClient;
import dev.squall.config.SquallConfig;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class SettingsOffTest {
    @TempDir
    Path dir;

    /**
     * The three world factories are passed to Game.storm and Game.start with their arguments as
     * written; a row picks the one whose weather makes its effect appear.
     */
    private static final Function<Path, Game> WARM_STORM = Game::storm;
    private static final Function<Path, Game> COLD_STORM = dir -> Game.start(dir, 1, 1, 12500, 0.0f);
    private static final Function<Path, Game> COLD_NIGHT = dir -> Game.start(dir, 0, 0, 18000, 0.0f);

    /** Each setting, where its effect shows, and what shows it: draws or what the effect builds. */
    static Stream<Arguments> settings() {
        return Stream.of(
                off("wet ground", WARM_STORM, c -> c.setWetGround(false), () -> Game.draws("wet_ssr")),
                off("wet walls", WARM_STORM, c -> c.setWetWalls(false), WetGroundTest::walls),
                off("wet leaves", WARM_STORM, c -> c.setWetLeaves(false), () -> WetGroundTest.plants(255)),
                off("snow cover", COLD_STORM, c -> c.setSnowCover(false), () -> Game.draws("wet_ssr")),
                off("block reflections", WARM_STORM, c -> c.setBlockReflections(false),
                        () -> WetGround.map() == null ? 0 : 1),
                off("rain on windows", WARM_STORM, c -> c.setRainOnWindows(false), () -> Game.draws("window")),
                off("frosted windows", COLD_NIGHT, c -> c.setFrostedWindows(false), () -> Game.draws("window")),
                off("light glow", WARM_STORM, c -> c.setLightGlow(false), () -> Game.draws("glow")),
                off("rain haze", WARM_STORM, c -> c.setRainHaze(false), Haze::most),
                off("dark edges", WARM_STORM, c -> c.setDarkEdges(false), Haze::vignette),
                off("haze, glow and dark edges", WARM_STORM, c -> {
                    c.setRainHaze(false);
                    c.setLightGlow(false);
                    c.setDarkEdges(false);
                }, () -> Game.draws("haze")));
    }

    private static Arguments off(String name, Function<Path, Game> world, Consumer<SquallConfig> off,
            DoubleSupplier shown) {
        return Arguments.of(name, world, off, shown);
    }

    /** What shows over ten ticks. */
    private static double watch(Game game, DoubleSupplier shown) {
        // Clearing first means draw counts cover only these ten ticks; mesh and Haze measures read
        // the state at the end of the window.
        RenderSystem.clearDraws();
        game.run(10);
        return shown.getAsDouble();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("settings")
    void turningTheSettingOffStopsItsEffect(String name, Function<Path, Game> world,
            Consumer<SquallConfig> off, DoubleSupplier shown) {
        Game game = world.apply(dir).run(20);
        // The effect must show before the setting is turned off, or the later zero would prove
        // nothing.
        assertTrue(watch(game, shown) > 0, name + " shows while on");

        off.accept(SquallClient.config());
        // The mesh is rebuilt over a few frames; until then the old one may still show.
        double after = watch(game, shown);
        // Up to 30 more ten-tick windows, 310 ticks in total, are allowed before the effect must
        // read exactly 0.
        for (int i = 0; i < 30 && after > 0; i++) after = watch(game, shown);
        assertEquals(0, after, name + " still shows once off");
    }
}
