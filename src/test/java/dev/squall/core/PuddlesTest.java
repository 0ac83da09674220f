/*
 * Checks Puddles' thresholds and depth field. Thresholds must rise in order within a hollow, fall
 * as the puddle setting or the second argument grows, and switch off at zero. Depth must be fixed,
 * lie within zero to one, and change smoothly.
 */
package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PuddlesTest {

    @Test
    void thresholdsRiseInOrderFallWithMorePuddlesAndSwitchOffAtZero() {
        // Starting at MAX_VALUE lets the first threshold pass the falling check.
        float before = Float.MAX_VALUE;
        for (float puddles = 0.05f; puddles <= 1f; puddles += 0.05f) {
            float[] h = Puddles.hollowThresholds(puddles, 100);
            assertTrue(h[0] < h[1] && h[1] < h[2]);
            float threshold = Puddles.threshold(puddles, 100);
            assertTrue(threshold < before);
            // Raising the second argument from 100 to 200 must lower the threshold.
            assertTrue(Puddles.threshold(puddles, 200) < threshold);
            before = threshold;
        }
        // Off is above any depth, for the rim and so for the whole hollow.
        assertTrue(Puddles.threshold(0f, 100) > 1f);
        // A zero second argument switches puddles off as well.
        assertTrue(Puddles.threshold(1f, 0) > 1f);
        assertTrue(Puddles.hollowThresholds(0f, 100)[0] > 1f);
    }

    @Test
    void depthIsAFixedFieldWithinZeroToOne() {
        for (int i = 0; i < 2000; i++) {
            // 2000 points along a diagonal: x rises from -300 and z falls from 50.
            float x = i * 0.37f - 300f, z = i * -1.13f + 50f;
            float depth = Puddles.depth(x, z);
            assertTrue(depth >= 0f && depth <= 1f);
            // The same point asked twice gives the same depth, so the field holds no hidden state.
            assertEquals(depth, Puddles.depth(x, z));
            // Smooth: a step of a hundredth of a block barely changes it.
            assertEquals(depth, Puddles.depth(x + 0.01f, z), 0.02f);
        }
    }
}
