/*
 * Checks that Storm.ease moves toward its target by at most the step, and that Storm.flash depends
 * only on its inputs and gives no flash when thunder or frequency is zero.
 */
package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StormTest {

    @Test
    void easeStepsTowardTheTargetAndNeverPastIt() {
        // The step is added or subtracted: 0.5 + 0.2 = 0.7, and 0.5 − 0.2 = 0.3.
        assertEquals(0.7f, Storm.ease(0.5f, 1f, 0.2f), 1e-6f);
        assertEquals(0.3f, Storm.ease(0.5f, 0f, 0.2f), 1e-6f);
        // A step longer than the gap stops on the target, from either side.
        assertEquals(1f, Storm.ease(0.9f, 1f, 0.5f));
        assertEquals(0f, Storm.ease(0.1f, 0f, 0.5f));
    }

    @Test
    void flashScheduleIsFixedByTimeAndNeedsThunderAndFrequency() {
        int lit = 0;
        // 12000 samples, twenty per second over 600 seconds, starting at time 1000.
        for (int i = 0; i < 20 * 600; i++) {
            double time = 1000 + i / 20.0;
            Storm.Flash flash = Storm.flash(time, 1f, 100);
            // At every sampled time, zero thunder or zero frequency gives no flash.
            assertNull(Storm.flash(time, 0f, 100));
            assertNull(Storm.flash(time, 1f, 0));
            if (flash == null) {
                // A second call at the same time must also be dark, since the schedule depends
                // only on the time.
                assertNull(Storm.flash(time, 1f, 100));
                continue;
            }
            lit++;
            Storm.Flash again = Storm.flash(time, 1f, 100);
            assertNotNull(again);
            // A repeat call must give the same brightness and direction.
            assertEquals(flash.brightness(), again.brightness());
            assertArrayEquals(flash.direction(), again.direction());
            assertTrue(flash.brightness() >= 0 && flash.brightness() <= 1);
        }
        // Ten minutes of full thunder at frequency 100 must light the sky at some moment.
        assertTrue(lit > 0);
    }
}
