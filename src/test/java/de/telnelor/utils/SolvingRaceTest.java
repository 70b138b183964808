/*
 * Checks SolvingRace against a small model whose solutions are known. Every solution of every
 * model must reach the file, concurrent printers must not interleave one solution's lines, and
 * missing folders must be created. A race with no models must still write an empty file.
 */
package de.telnelor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.variables.IntVar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolvingRaceTest {

    @TempDir
    Path dir;

    /** x + y = 9 over 0..9 has ten solutions; the printer writes each in three appends. */
    private static Model pairs(StringBuffer buffer, String tag) {
        Model m = new Model();
        IntVar x = m.intVar(0, 9);
        IntVar y = m.intVar(0, 9);
        m.arithm(x, "+", y, "=", 9).post();
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append(tag).append(" x=").append(x.getValue()).append("\n");
            // Yielding between appends lets the other thread write in the middle of a solution;
            // only the race's lock on this same buffer keeps the three lines together.
            Thread.yield();
            buffer.append(tag).append(" y=").append(y.getValue()).append("\n");
            buffer.append("==").append("\n");
        });
        return m;
    }

    @Test
    void everySolutionOfEveryModelLandsUnbrokenInNewFolders() throws Exception {
        StringBuffer buffer = new StringBuffer();
        Path out = dir.resolve("results/step1/X/out");
        SolvingRace race = new SolvingRace(2, buffer, out.toString());
        race.addModel(() -> pairs(buffer, "a"));
        race.addModel(() -> pairs(buffer, "b"));
        race.run();

        List<String> lines = Files.readAllLines(out);
        // Two models with ten solutions each, three lines per solution, give 60 lines.
        assertEquals(60, lines.size());
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < lines.size(); i += 3) {
            String[] first = lines.get(i).split(" x=");
            String[] second = lines.get(i + 1).split(" y=");
            assertEquals(first[0], second[0]);
            assertEquals(9, Integer.parseInt(first[1]) + Integer.parseInt(second[1]));
            assertEquals("==", lines.get(i + 2));
            seen.add(lines.get(i));
        }
        // Each x line carries its model's tag and value, so 20 distinct lines among 20 groups mean
        // each model's ten solutions appeared exactly once.
        assertEquals(20, seen.size());
    }

    @Test
    void raceWithoutModelsWritesAnEmptyFile() throws Exception {
        Path out = dir.resolve("empty");
        new SolvingRace(2, new StringBuffer(), out.toString()).run();
        assertEquals("", Files.readString(out));
    }
}
