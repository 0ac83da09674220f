/*
 * Checks that Rain.key gives a distinct key for each cell and index, that Rain.fallen stays within
 * the given path length at any time, and that Rain.drops is zero without rain.
 */
package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RainTest {

    @Test
    void fallenStaysOnThePathAndKeysAreDistinct() {
        Set<Long> keys = new HashSet<>();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                for (int i = 0; i < 8; i++) {
                    long key = Rain.key(x, z, i);
                    // add returns false on a repeat, so any clash among the 7 × 7 × 8 = 392 keys
                    // fails here.
                    assertTrue(keys.add(key));
                    // The times include negative values, stepped by 0.37 up to 40.
                    for (double time = -5; time < 40; time += 0.37) {
                        float fallen = Rain.fallen(key, time, 17.5f);
                        assertTrue(fallen >= 0f && fallen <= 17.5f);
                    }
                }
            }
        }
    }

    @Test
    void noRainGivesNoDrops() {
        assertEquals(0, Rain.drops(0f, 100));
        assertTrue(Rain.drops(0.1f, 20) > 0);
        // With the same intensity, a setting of 200 must give more drops than 100.
        assertTrue(Rain.drops(1f, 200) > Rain.drops(1f, 100));
    }
}
