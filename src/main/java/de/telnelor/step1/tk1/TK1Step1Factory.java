/*
 * Builds Choco models for TK1 step 1 from Boolean matrices: a 4x4 DX per round and DTK and DY per
 * transition. These are linked by the inherited addRoundKey and shiftrows helpers and by a tweakey
 * cell permutation. The enumerate methods fix the total count of ones in DX and are set up to list
 * solutions, recording each as a nogood and printing its DX and DTK1 values into the shared
 * buffer. The optimize methods minimize that total under a bound, using restarts. Each comes in a
 * column-sum form and a fixed-pattern form, and each returns the Model unsolved.
 */
package de.telnelor.step1.tk1;

import de.telnelor.step1.Step1Factory;

import java.util.stream.IntStream;

import org.chocosolver.cutoffseq.LubyCutoffStrategy;
import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.search.strategy.Search;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.objects.setDataStructures.iterable.IntIterableRangeSet;
import org.chocosolver.util.tools.ArrayUtils;

public class TK1Step1Factory extends Step1Factory {

    /**
     * The sums of the four DX columns in round NBROUNDS/2 are fixed to i0..i3, and the sum over
     * every DX cell equals NBSB. NBROUNDS must be at least 1, since DTK1 and DY have NBROUNDS-1
     * entries.
     */
    public static Model enumerate(StringBuffer buffer, final int NBROUNDS, final int NBSB, int i0, int i1, int i2, int i3) {
        Model m = new Model();

        Tuples tupleMC7 = createMC7();

        int sym = NBROUNDS / 2;
        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][][];
        BoolVar[][][] DeltaTK1 = new BoolVar[NBROUNDS - 1][][];
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][][];
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK1[i] = m.boolVarMatrix("DTK", 2, 4);
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // constraints generiques
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 0), "=", i0).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 1), "=", i1).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 2), "=", i2).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 3), "=", i3).post();

        // updateTK posts only equalities between rows 0 and 1 of DTK1, which here has exactly
        // those two rows.
        updateTK(NBROUNDS, DeltaTK1);
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK1, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        Solver solver = m.getSolver();
        // branch on the rounds from the middle one outwards

        IntVar[][][] dd = new IntVar[NBROUNDS][][];
        int l = NBROUNDS >> 1;

        for (int q = 0; q < NBROUNDS; q++) {
            // Alternates around l: with 5 rounds, l is 2 and q = 0..4 maps to rounds 2, 1, 3, 0,
            // 4; with 4 rounds the order is 2, 1, 3, 0.
            int index = l + (q % 2 == 0 ? +(q / 2) : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }

        // Lower-bound first tries 0 before 1 on each cell, so inactive cells are tried first,
        // middle round first.
        solver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        // With one round DTK1 is empty, so only DX is recorded; otherwise each solution's DX and
        // DTK1 values become a nogood, forcing any later solution to differ on them.
        if (DeltaTK1.length == 0) {
            solver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        } else
            solver.setNoGoodRecordingFromSolutions(ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX),
                    ArrayUtils.flatten(DeltaTK1)}));

        BoolVar[] mvars = DeltaTK1.length == 0 ? ArrayUtils.flatten(DeltaX)
                : ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK1)});

        IntIterableRangeSet[] sets = IntStream.range(0, mvars.length)
                .mapToObj(i -> new IntIterableRangeSet()).toArray(IntIterableRangeSet[]::new);

        // Each set holds 1 minus the variable's lower bound at build time, so the single clause
        // over DX then DTK1 requires at least one of them to take the other value.
        for (int i = 0; i < mvars.length; i++) {
            sets[i].clear();
            sets[i].add(1 - mvars[i].getLB());
        }
        m.getClauseConstraint().addClause(mvars, sets);
        solver.showShortStatistics();
        // For each solution, all DX values are appended round by round and row by row, then all
        // DTK1 values, each run closed by "End" and the solution by a line of equals signs.
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX = ");
            for (int i = 0; i < NBROUNDS; i++)
                for (int j = 0; j < 4; j++)
                    for (int k = 0; k < 4; k++)
                        buffer.append(DeltaX[i][j][k].getValue() + ",");
            buffer.append("End").append(EOL);

            buffer.append("DTK1 = ");
            for (int i = 0; i < NBROUNDS - 1; i++)
                for (int j = 0; j < 2; j++)
                    for (int k = 0; k < 4; k++)
                        buffer.append(DeltaTK1[i][j][k].getValue() + ",");
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });
        return m;
    }

    /**
     * Same model as the column-sum form, but round e of DX is fixed cell by cell from etat, so
     * etat needs 16 entries and e must lie in 0..NBROUNDS-1.
     */
    public static Model enumerate(StringBuffer buffer, final int NBROUNDS, final int NBSB, int e, int[] etat) {
        Model m = new Model();

        Tuples tupleMC7 = createMC7();

        int sym = NBROUNDS / 2;
        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][][];
        BoolVar[][][] DeltaTK1 = new BoolVar[NBROUNDS - 1][][];
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][][];
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK1[i] = m.boolVarMatrix("DTK", 2, 4);
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // constraints generiques
        for (int i = 0; i < 16; i++) {
            // Entry i goes to row i/4 and column i%4; i = 6 fixes DX[e][1][2].
            int r = i / 4;
            int c = i % 4;
            DeltaX[e][r][c].eq(etat[i]).post();
        }

        updateTK(NBROUNDS, DeltaTK1);
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK1, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        Solver solver = m.getSolver();
        // branch on the rounds from the middle one outwards

        IntVar[][][] dd = new IntVar[NBROUNDS][][];
        int l = NBROUNDS >> 1;

        for (int q = 0; q < NBROUNDS; q++) {
            int index = l + (q % 2 == 0 ? +(q / 2) : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }

        solver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        if (DeltaTK1.length == 0) {
            solver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        } else
            solver.setNoGoodRecordingFromSolutions(ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX),
                    ArrayUtils.flatten(DeltaTK1)}));

        BoolVar[] mvars = DeltaTK1.length == 0 ? ArrayUtils.flatten(DeltaX)
                : ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK1)});

        IntIterableRangeSet[] sets = IntStream.range(0, mvars.length)
                .mapToObj(i -> new IntIterableRangeSet()).toArray(IntIterableRangeSet[]::new);

        for (int i = 0; i < mvars.length; i++) {
            sets[i].clear();
            sets[i].add(1 - mvars[i].getLB());
        }
        m.getClauseConstraint().addClause(mvars, sets);
        solver.showShortStatistics();
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX = ");
            for (int i = 0; i < NBROUNDS; i++)
                for (int j = 0; j < 4; j++)
                    for (int k = 0; k < 4; k++)
                        buffer.append(DeltaX[i][j][k].getValue() + ",");
            buffer.append("End").append(EOL);

            buffer.append("DTK1 = ");
            for (int i = 0; i < NBROUNDS - 1; i++)
                for (int j = 0; j < 2; j++)
                    for (int k = 0; k < 4; k++)
                        buffer.append(DeltaTK1[i][j][k].getValue() + ",");
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });
        return m;
    }

    /**
     * obj equals the count of ones over all DX and is minimized. Its domain 1..min(16*NBROUNDS,
     * OBJBOUND) rules out an all-zero DX and caps the value at 16 cells per round: 5 rounds with
     * bound 12 allow 1..12, and with bound 100 allow 1..80.
     */
    public static Model optimize(StringBuffer buffer, final int NBROUNDS, final int OBJBOUND, int i0, int i1, int i2, int i3) {
        int sym = NBROUNDS / 2;

        Model m = new Model();
        Tuples tupleMC7 = createMC7();
        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][][];
        BoolVar[][][] DeltaTK1 = new BoolVar[NBROUNDS - 1][][];
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][][];
        for (int i = 0; i < NBROUNDS; i++) {
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK1[i] = m.boolVarMatrix("DTK", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 0), "=", i0).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 1), "=", i1).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 2), "=", i2).post();
        m.sum(ArrayUtils.getColumn(DeltaX[sym], 3), "=", i3).post();

        updateTK(NBROUNDS, DeltaTK1);

        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK1, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();
        m.setObjective(Model.MINIMIZE, obj);

        Solver solver = m.getSolver();
        solver.setNoGoodRecordingFromRestarts();
        // A restart happens when the fail count exceeds the current Luby cutoff built on 500, at
        // most 5000 times, and nogoods are kept from each restart.
        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500L), 5000);
        // dom/wdeg chooses among DX cells only, and last-conflict first retries the variable
        // behind the latest failure.
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));

        // Only the objective value is appended per solution, not the DX or DTK1 values.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }

    /**
     * Minimization as in the column-sum form, with round e of DX fixed from etat as in the second
     * enumerate.
     */
    public static Model optimize(StringBuffer buffer, final int NBROUNDS, final int OBJBOUND, int e, int[] etat) {
        int sym = NBROUNDS / 2;

        Model m = new Model();
        Tuples tupleMC7 = createMC7();
        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][][];
        BoolVar[][][] DeltaTK1 = new BoolVar[NBROUNDS - 1][][];
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][][];
        for (int i = 0; i < NBROUNDS; i++) {
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK1[i] = m.boolVarMatrix("DTK", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }

        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            DeltaX[e][r][c].eq(etat[i]).post();
        }

        updateTK(NBROUNDS, DeltaTK1);

        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK1, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();
        m.setObjective(Model.MINIMIZE, obj);

        Solver solver = m.getSolver();
        solver.setNoGoodRecordingFromRestarts();
        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500L), 5000);
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));

        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }


    /**
     * For k from 1 to NBROUNDS-3, each DTK cell of round k+1 equals a fixed cell of round k-1, so
     * even and odd rounds form separate chains. With 5 rounds DTK[2] follows DTK[0] and DTK[3]
     * follows DTK[1]; with 3 rounds or fewer nothing is posted.
     */
    private static void updateTK(int NBROUNDS, BoolVar[][][] deltaTK1) {
        // tweakey cell permutation, linking round k + 1 to round k - 1
        for (int k = 1; k < NBROUNDS - 2; k++) {
            deltaTK1[k + 1][0][0].eq(deltaTK1[k - 1][0][1]).post();
            deltaTK1[k + 1][0][1].eq(deltaTK1[k - 1][1][3]).post();
            deltaTK1[k + 1][0][2].eq(deltaTK1[k - 1][0][0]).post();
            deltaTK1[k + 1][0][3].eq(deltaTK1[k - 1][1][1]).post();
            deltaTK1[k + 1][1][0].eq(deltaTK1[k - 1][0][2]).post();
            deltaTK1[k + 1][1][1].eq(deltaTK1[k - 1][1][2]).post();
            deltaTK1[k + 1][1][2].eq(deltaTK1[k - 1][1][0]).post();
            deltaTK1[k + 1][1][3].eq(deltaTK1[k - 1][0][3]).post();
        }
    }
}
