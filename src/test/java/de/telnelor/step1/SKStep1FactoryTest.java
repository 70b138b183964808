/*
 * Checks the three restriction kinds that SKStep1Factory.enumerate accepts by solving one
 * three-round model per kind through a SolvingRace and testing each reported DX trail. Each case
 * requires at least one trail, the requested total of active cells, and a condition on round 1
 * that depends on the kind.
 */
package de.telnelor.step1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import de.telnelor.step1.sk.SKStep1Factory;
import de.telnelor.utils.SolvingRace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SKStep1FactoryTest {

    @TempDir
    Path dir;

    /** Solves one restricted enumerate model through a race and returns its trails' DX values. */
    private List<int[]> enumerate(int nbSb, int[] restriction) throws IOException {
        StringBuffer buffer = new StringBuffer();
        Path out = dir.resolve("out");
        // The race is given the same buffer as the factory, so the factory's printer lines are
        // what the race writes to the file read back below.
        SolvingRace race = new SolvingRace(2, buffer, out.toString());
        race.addModel(() -> SKStep1Factory.enumerate(buffer, 3, nbSb, List.of(restriction)));
        race.run();
        List<int[]> trails = StartsTest.trails(Files.readAllLines(out), 3);
        assertFalse(trails.isEmpty());
        // nbSb is checked against the sum of all 48 DX values, so a call with nbSb 0 also forces
        // every round to zero.
        trails.forEach(dx -> assertEquals(nbSb, Arrays.stream(dx).sum()));
        return trails;
    }

    /**
     * Round r occupies cells 16r to 16r+15, so round 1 is cells 16 through 31.
     */
    private static int[] round(int[] dx, int r) {
        return Arrays.copyOfRange(dx, 16 * r, 16 * r + 16);
    }

    @Test
    void everyKindOfRestrictionHoldsInEverySolution() throws IOException {
        // kind 0: round 1 all zero
        for (int[] dx : enumerate(0, new int[]{1, 0, -1})) {
            assertEquals(0, Arrays.stream(round(dx, 1)).sum());
        }
        // kind 1: cell 3 (row 0, column 3) is round 1's only active cell
        for (int[] dx : enumerate(5, new int[]{1, 1, 3})) {
            int[] expected = new int[16];
            expected[3] = 1;
            assertTrue(Arrays.equals(expected, round(dx, 1)));
        }
        // kind 2: at least two active cells in round 1
        for (int[] dx : enumerate(6, new int[]{1, 2, -1})) {
            assertTrue(Arrays.stream(round(dx, 1)).sum() >= 2);
        }
    }
}
