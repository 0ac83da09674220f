package dev.squall.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShelterTest {
    /** A size × size grid of open ground, each column at 64 plus rise × gx. */
    private static Shelter ground(int size, float rise) {
        Shelter shelter = new Shelter(size);
        for (int gz = 0; gz < size; gz++) {
            for (int gx = 0; gx < size; gx++) {
                shelter.setOpen(gx, gz, 64 + rise * gx);
            }
        }
        return shelter;
    }

    @Test
    void openSkyIsFullyExposedAndRainReachesUnderARoofOnlyNearItsOpening() {
        // Open ground at 64 for x 0..2; from x 3 on a roof topped at 68 over a floor at 64.
        Shelter shelter = new Shelter(12);
        for (int gz = 0; gz < 12; gz++) {
            for (int gx = 0; gx < 12; gx++) {
                shelter.setOpen(gx, gz, gx < 3 ? 64 : 68);
                if (gx >= 3) {
                    shelter.setCovered(gx, gz, 64);
                }
            }
        }
        shelter.solve();
        assertEquals(1, shelter.corner(2, 5, 64));
        assertEquals(1, shelter.corner(0, 0, 64));
        assertEquals(1, shelter.corner(8, 5, 68));
        float edge = shelter.corner(3, 5, 64);
        assertTrue(edge > 0.5F && edge < 1, "edge of the roof " + edge);
        assertTrue(shelter.corner(4, 5, 64) >= 0.02F);
        assertTrue(shelter.spill(3, 5) > shelter.spill(4, 5) && shelter.spill(4, 5) > 0);
        assertTrue(shelter.corner(9, 5, 64) < 0.02F);
        assertEquals(0, shelter.spill(9, 5));

        // A floor a block below the open ground beside it gets no rain; one 0.2 below does.
        Shelter ledge = new Shelter(3);
        ledge.setOpen(0, 0, 65);
        ledge.setCovered(0, 1, 64);
        ledge.setOpen(2, 0, 64.2F);
        ledge.setCovered(2, 1, 64);
        ledge.solve();
        assertEquals(0, ledge.spill(0, 1));
        assertTrue(ledge.spill(2, 1) > 0);
    }

    @Test
    void aHollowPoolsAndARiseDoesNot() {
        Shelter shelter = ground(6, 0);
        shelter.setOpen(1, 1, 63);
        shelter.setOpen(4, 4, 65);
        assertTrue(shelter.pooling(1, 1, 63) > 0.5F);
        assertTrue(shelter.pooling(4, 4, 65) < 0.5F);
        assertEquals(0.5F, shelter.pooling(3, 1, 64));
    }

    @Test
    void waterRunsDownASlopeButNotPastABlocker() {
        assertEquals(0.5F, ground(4, 0).flow(2, 2, 64));
        // Slabs rising half a block a column: column 2 lies at 65 and column 3 at 65.5.
        Shelter slope = ground(6, 0.5F);
        assertTrue(slope.flow(3, 2, 65) > 0.5F);
        // Stairs on the ground of column (2, 3) instead of its open top.
        slope.setOpen(2, 3, Float.NaN);
        slope.setBlocker(2, 3, 65);
        assertEquals(0.5F, slope.flow(3, 3, 65));
    }
}
