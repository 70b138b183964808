/*
 * Runs each command-line start with small round counts and two threads, then checks the DX trails
 * and OBJ lines in the files it writes. The paths are relative to the working directory, so these
 * outputs go into the project's results/step1 tree and not into a temporary folder. Enumerate
 * starts must report trails with exactly the requested number of active cells, and minimize starts
 * must report an objective. Splitting modes and explicit bounds are compared by the lines they
 * leave.
 */
package de.telnelor.step1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import de.telnelor.step1.sk.SKStep1EnumeratePar;
import de.telnelor.step1.sk.SKStep1MinimizePar;
import de.telnelor.step1.tk1.TK1Step1EnumeratePar;
import de.telnelor.step1.tk1.TK1Step1MinimizePar;
import de.telnelor.step1.tk2.TK2Step1EnumeratePar;
import de.telnelor.step1.tk2.TK2Step1MinimizePar;
import de.telnelor.step1.tk3.TK3Step1EnumeratePar;
import de.telnelor.step1.tk3.TK3Step1MinimizePar;
import org.junit.jupiter.api.Test;

/**
 * Runs the command-line starts as a user does and reads the files they write under
 * results/step1/.
 */
class StartsTest {

    /** Deletes the start's output file, runs main with args and returns the lines it wrote. */
    static List<String> run(Consumer<String[]> main, String file, String... args) throws IOException {
        Path out = Path.of("results/step1", file);
        // Deleting the file first means the lines read afterwards come only from this run.
        // SolvingRace writes the file even when nothing was found, so an empty list means no
        // solution, not a missing file.
        Files.deleteIfExists(out);
        main.accept(args);
        return Files.readAllLines(out);
    }

    /** The DX values of each solution, checked to be 0/1 and 16 per round. */
    static List<int[]> trails(List<String> lines, int nbRounds) {
        return lines.stream().filter(l -> l.startsWith("DX")).map(l -> {
            // Everything after the first '=' is split on commas; for 3 rounds that gives 48 digits
            // followed by the End marker, 49 cells in all.
            String[] cells = l.substring(l.indexOf('=') + 1).trim().split(",");
            assertEquals("End", cells[cells.length - 1]);
            int[] dx = Arrays.stream(cells, 0, cells.length - 1).mapToInt(Integer::parseInt).toArray();
            assertEquals(16 * nbRounds, dx.length);
            assertTrue(Arrays.stream(dx).allMatch(v -> v == 0 || v == 1));
            return dx;
        }).toList();
    }

    static void assertEnumerates(Consumer<String[]> main, String file, int nbRounds, int nbBoxes) throws IOException {
        // The arguments are rounds, box count, splitting mode 1 and two threads.
        List<int[]> trails = trails(run(main, file, "" + nbRounds, "" + nbBoxes, "1", "2"), nbRounds);
        assertFalse(trails.isEmpty());
        trails.forEach(dx -> assertEquals(nbBoxes, Arrays.stream(dx).sum()));
    }

    static OptionalInt smallestObj(List<String> lines) {
        // "OBJ = " is six characters long, so substring(6) leaves only the number; the result is
        // empty when no objective line exists.
        return lines.stream().filter(l -> l.startsWith("OBJ = "))
                .mapToInt(l -> Integer.parseInt(l.substring(6).trim())).min();
    }

    @Test
    void skEnumerateListsTrailsWithExactlyNbBoxes() throws IOException {
        assertEnumerates(SKStep1EnumeratePar::main, "SK/SK-Step1-r3nb5", 3, 5);
        assertTrue(run(SKStep1EnumeratePar::main, "SK/SK-Step1-r3nb4", "3", "4", "1", "2").isEmpty());
    }

    @Test
    void tk1EnumerateListsTrailsWithExactlyNbBoxes() throws IOException {
        assertEnumerates(TK1Step1EnumeratePar::main, "TK1/TK1-Step1-r3nb4", 3, 4);
        assertEnumerates(TK1Step1EnumeratePar::main, "TK1/TK1-Step1-r1nb2", 1, 2);
    }

    @Test
    void tk2EnumerateListsTrailsWithExactlyNbBoxes() throws IOException {
        assertEnumerates(TK2Step1EnumeratePar::main, "TK2/TK2-Step1-r3nb4", 3, 4);
    }

    @Test
    void tk3EnumerateListsTrailsWithExactlyNbBoxes() throws IOException {
        assertEnumerates(TK3Step1EnumeratePar::main, "TK3/TK3-Step1-r3nb4", 3, 4);
    }

    @Test
    void skMinimizeWithBoundZeroReportsObjectives() throws IOException {
        // getAsInt throws when no OBJ line was written, so these tests also require at least one
        // reported objective.
        assertTrue(smallestObj(run(SKStep1MinimizePar::main, "SK/SK-Step1-Min-r3", "3", "0", "1", "2")).getAsInt() >= 1);
    }

    @Test
    void tk1MinimizeWithBoundZeroReportsObjectives() throws IOException {
        assertTrue(smallestObj(run(TK1Step1MinimizePar::main, "TK1/TK1-Step1-Min-r3", "3", "0", "1", "2")).getAsInt() >= 1);
    }

    @Test
    void tk2MinimizeWithBoundZeroReportsObjectives() throws IOException {
        assertTrue(smallestObj(run(TK2Step1MinimizePar::main, "TK2/TK2-Step1-Min-r3", "3", "0", "1", "2")).getAsInt() >= 1);
    }

    @Test
    void tk3MinimizeWithBoundZeroReportsObjectives() throws IOException {
        assertTrue(smallestObj(run(TK3Step1MinimizePar::main, "TK3/TK3-Step1-Min-r3", "3", "0", "1", "2")).getAsInt() >= 1);
    }

    @Test
    void splitModesOneAndThreeCoverTheSameSpaceAndOthersAddNoModel() throws IOException {
        String file = "TK1/TK1-Step1-r3nb2";
        List<String> mode1 = run(TK1Step1EnumeratePar::main, file, "3", "2", "1", "2");
        List<String> mode3 = run(TK1Step1EnumeratePar::main, file, "3", "2", "3", "2");
        assertFalse(mode1.isEmpty());
        assertEquals(mode1.size(), mode3.size());
        // Comparing both the sizes and the sets checks that the two splits report the same lines
        // the same number of times, in whatever order.
        assertEquals(new HashSet<>(mode1), new HashSet<>(mode3));
        assertTrue(run(TK1Step1EnumeratePar::main, file, "3", "2", "2", "2").isEmpty());

        file = "TK3/TK3-Step1-Min-r3";
        // With bound 2, mode 1 solves the fixed quadruples whose sum is at most 2, and mode 3
        // solves the 137 binary vectors with at most two ones; both must reach the same best
        // objective.
        OptionalInt min1 = smallestObj(run(TK3Step1MinimizePar::main, file, "3", "2", "1", "2"));
        OptionalInt min3 = smallestObj(run(TK3Step1MinimizePar::main, file, "3", "2", "3", "2"));
        assertTrue(min1.isPresent());
        assertEquals(min1, min3);
        // Mode 0 matches no case in TK3Step1MinimizePar's switch, so no model is added and the
        // race writes an empty file.
        assertTrue(run(TK3Step1MinimizePar::main, file, "3", "2", "0", "2").isEmpty());
    }

    @Test
    void explicitBoundBelowTheOptimumLeavesNoObjective() throws IOException {
        String file = "SK/SK-Step1-Min-r4";
        int optimum = smallestObj(run(SKStep1MinimizePar::main, file, "4", "0", "1", "2")).getAsInt();
        assertEquals(OptionalInt.of(optimum),
                smallestObj(run(SKStep1MinimizePar::main, file, "4", "" + optimum, "1", "2")));
        // A bound one below the optimum must produce no OBJ line and no output at all.
        assertTrue(run(SKStep1MinimizePar::main, file, "4", "" + (optimum - 1), "1", "2").isEmpty());
    }
}
