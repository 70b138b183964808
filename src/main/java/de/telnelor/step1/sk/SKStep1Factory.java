/*
 * Builds Choco models of difference propagation through nbRounds rounds of 4x4 boolean grids.
 * Every builder follows the same order: create the grids, break column symmetries on the middle
 * round nbRounds/2, and restrict one round by column counts, a restriction list or a full pattern.
 * It then links consecutive rounds with the private shiftrows and the parent's MC7 table, and ties
 * the count of active cells to a total. The enumerate variants fix that total to nbSb, search from
 * the middle round outwards and append every solution to a shared buffer. The optimize variants
 * minimise the total with restarts and append each improved objective.
 */
package de.telnelor.step1.sk;

import de.telnelor.step1.Step1Factory;

import java.util.List;

import org.chocosolver.cutoffseq.LubyCutoffStrategy;
import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.search.strategy.Search;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.tools.ArrayUtils;

import static org.chocosolver.util.tools.ArrayUtils.getColumn;

public class SKStep1Factory extends Step1Factory {

    /**
     * i0 to i3 fix how many active cells each middle-round column holds; each column has four
     * cells, so each value lies in 0..4. Together with nbSb they select one slice of the search
     * space, as split by the caller.
     */
    public static Model enumerate(StringBuffer buffer, int nbRounds, int nbSb, int i0, int i1, int i2, int i3) {
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        int sym = nbRounds / 2;
        BoolVar[][][] deltaX = new BoolVar[nbRounds][][];

        for (int i = 0; i < nbRounds; i++) deltaX[i] = m.boolVarMatrix("DX[" + i + "]", 4, 4);

        // All symmetry constraints sit on the middle round, which is also the first round the
        // search assigns.
        symmetries(m, deltaX[sym]);

        impAllEquals(m, deltaX[sym]);

        impLeqOrLt(m, deltaX[sym]);

        m.sum(getColumn(deltaX[sym], 0), "=", i0).post();
        m.sum(getColumn(deltaX[sym], 1), "=", i1).post();
        m.sum(getColumn(deltaX[sym], 2), "=", i2).post();
        m.sum(getColumn(deltaX[sym], 3), "=", i3).post();


        shiftrows(nbRounds, m, tupleMC7, deltaX);

        m.sum(ArrayUtils.flatten(deltaX), "=", nbSb).post();

        Solver solver = m.getSolver();

        // branch on rounds starting from the middle one, alternating outwards
        IntVar[][][] dd = new IntVar[nbRounds][][];
        int l = nbRounds >> 1;
        for (int q = 0; q < nbRounds; q++) {
            // Offsets alternate 0, -1, +1, -2, +2 and so on. With nbRounds=5 and l=2, q=0..4
            // yields rounds 2, 1, 3, 0, 4, so every round appears exactly once.
            int index = l + ((q % 2 == 0) ? q / 2 : -(q / 2 + 1));
            dd[q] = deltaX[index];
        }
        // Assigns the flattened cells in that round order, trying the lower bound 0 first, so
        // sparser patterns are explored before denser ones.
        solver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        solver.showShortStatistics();
        // Runs on each solution. It writes "DX  = ", then all 16*nbRounds cell values round by
        // round and row by row, each followed by a comma, then "End" and a separator line.
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX  = ");
            for (int i4 = 0; i4 < nbRounds; i4++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        buffer.append(deltaX[i4][j][k].getValue()).append(",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });
        return m;
    }

    /**
     * Each restriction is {round k, kind v, cell c}. Kind 0 makes round k all zero, kind 1 makes
     * cell c the only active cell of round k, and kind 2 requires at least two active cells. Other
     * kinds add nothing, and c is read only for kind 1.
     */
    public static Model enumerate(StringBuffer buffer, int nbRounds, int nbSb, List<int[]> restrictions) {
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        int sym = nbRounds / 2;
        BoolVar[][][] deltaX = new BoolVar[nbRounds][][];

        for (int i = 0; i < nbRounds; i++) deltaX[i] = m.boolVarMatrix("DX[" + i + "]", 4, 4);

        symmetries(m, deltaX[sym]);

        impAllEquals(m, deltaX[sym]);

        impLeqOrLt(m, deltaX[sym]);

        for (int[] p : restrictions) {
            int k = p[0];
            int v = p[1];
            int c = p[2];
            switch (v) {
                case 0:
                    m.sum(ArrayUtils.flatten(deltaX[k]), "=", 0).post();
                    break;
                case 1:
                    // Cells are numbered row-major: c=6 gives row 1, column 2.
                    int row = c / 4;
                    int col = c % 4;
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            deltaX[k][i][j].eq((i == row && j == col) ? 1 : 0).post();
                        }
                    }
                    break;
                case 2:
                    m.sum(ArrayUtils.flatten(deltaX[k]), ">=", 2).post();
                    break;

            }
        }

        shiftrows(nbRounds, m, tupleMC7, deltaX);

        m.sum(ArrayUtils.flatten(deltaX), "=", nbSb).post();

        Solver solver = m.getSolver();

        IntVar[][][] dd = new IntVar[nbRounds][][];
        int l = nbRounds >> 1;
        for (int q = 0; q < nbRounds; q++) {
            int index = l + ((q % 2 == 0) ? q / 2 : -(q / 2 + 1));
            dd[q] = deltaX[index];
        }
        solver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        solver.showShortStatistics();
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX  = ");
            for (int i = 0; i < nbRounds; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        buffer.append(deltaX[i][j][k].getValue()).append(",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });
        return m;
    }

    /**
     * Fixes all 16 cells of round e to etat, read row-major as 0/1 values. e must be a valid round
     * index and etat must hold at least 16 entries. When e is the middle round, a pattern that
     * breaks the symmetry constraints there yields no solution.
     */
    public static Model enumerate(StringBuffer buffer, int nbRounds, int nbSb, int e, int[] etat) {
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        int sym = nbRounds / 2;
        BoolVar[][][] deltaX = new BoolVar[nbRounds][][];

        for (int i = 0; i < nbRounds; i++) deltaX[i] = m.boolVarMatrix("DX[" + i + "]", 4, 4);

        symmetries(m, deltaX[sym]);

        impAllEquals(m, deltaX[sym]);

        impLeqOrLt(m, deltaX[sym]);


        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            deltaX[e][r][c].eq(etat[i]).post();
        }


        shiftrows(nbRounds, m, tupleMC7, deltaX);

        m.sum(ArrayUtils.flatten(deltaX), "=", nbSb).post();

        Solver solver = m.getSolver();

        IntVar[][][] dd = new IntVar[nbRounds][][];
        int l = nbRounds >> 1;
        for (int q = 0; q < nbRounds; q++) {
            int index = l + ((q % 2 == 0) ? q / 2 : -(q / 2 + 1));
            dd[q] = deltaX[index];
        }
        solver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        solver.showShortStatistics();
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX  = ");
            for (int i = 0; i < nbRounds; i++) {
                for (int j = 0; j < 4; j++) {
                    for (int k = 0; k < 4; k++) {
                        buffer.append(deltaX[i][j][k].getValue()).append(",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });
        return m;
    }


    /**
     * Uses the same middle-round column counts as the matching enumerate, but the total active
     * count becomes a variable to minimise instead of a fixed value.
     */
    public static Model optimize(StringBuffer buffer, int nbRounds, int objBound, int i0, int i1, int i2, int i3) {
        int sym = nbRounds / 2;
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] deltaX = new BoolVar[nbRounds][][];

        for (int i = 0; i < nbRounds; i++) deltaX[i] = m.boolVarMatrix(4, 4);

        symmetries(m, deltaX[sym]);

        impAllEquals(m, deltaX[sym]);

        impLeqOrLt(m, deltaX[sym]);

        m.sum(getColumn(deltaX[sym], 0), "=", i0).post();
        m.sum(getColumn(deltaX[sym], 1), "=", i1).post();
        m.sum(getColumn(deltaX[sym], 2), "=", i2).post();
        m.sum(getColumn(deltaX[sym], 3), "=", i3).post();

        shiftrows(nbRounds, m, tupleMC7, deltaX);

        // The domain starts at 1, which excludes the all-zero trail. Its upper end is the smaller
        // of the cell count and objBound: 5 rounds and objBound 30 give 1..30.
        IntVar obj = m.intVar(1, Math.min(16 * nbRounds, objBound));
        m.sum(ArrayUtils.flatten(deltaX), "=", obj).post();

        m.setObjective(Model.MINIMIZE, obj);

        Solver solver = m.getSolver();

        // Records nogoods at each restart so later runs skip branches already refuted.
        solver.setNoGoodRecordingFromRestarts();

        // Restarts once the fail count exceeds the current Luby cutoff (scale 500), for at most
        // 5000 restarts.
        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500), 5000);
        // Dom/wdeg picks variables by domain size over failure-weighted degree; lastConflict first
        // retries the variable involved in the latest conflict.
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(deltaX))));
        // Appends the objective on each improving solution, so the last OBJ line in the buffer is
        // the best value reached.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }

    /**
     * Fixes round e to etat as in the pattern-based enumerate, then minimises the total count as
     * in the column-count optimize.
     */
    public static Model optimize(StringBuffer buffer, int nbRounds, int objBound, int e, int[] etat) {
        int sym = nbRounds / 2;
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] deltaX = new BoolVar[nbRounds][][];

        for (int i = 0; i < nbRounds; i++) deltaX[i] = m.boolVarMatrix(4, 4);

        symmetries(m, deltaX[sym]);

        impAllEquals(m, deltaX[sym]);

        impLeqOrLt(m, deltaX[sym]);

        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            deltaX[e][r][c].eq(etat[i]).post();
        }

        shiftrows(nbRounds, m, tupleMC7, deltaX);

        IntVar obj = m.intVar(1, Math.min(16 * nbRounds, objBound));
        m.sum(ArrayUtils.flatten(deltaX), "=", obj).post();

        m.setObjective(Model.MINIMIZE, obj);

        Solver solver = m.getSolver();

        solver.setNoGoodRecordingFromRestarts();

        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500), 5000);
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(deltaX))));
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }

    /**
     * Same linking as the parent's shiftrows, but on one sequence of grids instead of separate X
     * and Y grids. In each column j, row 1 of round r+1 equals row 0 of round r. The table ties
     * round r's cells taken from column (j+4-i)%4 for row i to rows 0, 2 and 3 of round r+1 in
     * column j. For j=1 the round-r cells are [0][1], [1][0], [2][3], [3][2].
     */
    private static void shiftrows(int nbRounds, Model m, Tuples tupleMC7, BoolVar[][][] deltaX) {
        for (int r = 0; r < nbRounds - 1; r++) {
            for (int j = 0; j < 4; j++) {
                deltaX[r + 1][1][j].eq(deltaX[r][0][j]).post();
                m.table(new IntVar[]{
                        deltaX[r][0][j], deltaX[r][1][(3 + j) % 4], deltaX[r][2][(2 + j) % 4], deltaX[r][3][(1 + j) % 4],
                        deltaX[r + 1][0][j], deltaX[r + 1][2][j], deltaX[r + 1][3][j]
                }, tupleMC7).post();
            }
        }
    }

    /**
     * If column 0 equals column 3 cell by cell, columns 1 and 2 must also equal column 0. So
     * either all four columns match, or column 0 differs from column 3.
     */
    private static void impAllEquals(Model m, BoolVar[][] deltaX) {
        m.ifThen(
                m.and(
                        m.arithm(getColumn(deltaX, 0)[0], "=", getColumn(deltaX, 3)[0]),
                        m.arithm(getColumn(deltaX, 0)[1], "=", getColumn(deltaX, 3)[1]),
                        m.arithm(getColumn(deltaX, 0)[2], "=", getColumn(deltaX, 3)[2]),
                        m.arithm(getColumn(deltaX, 0)[3], "=", getColumn(deltaX, 3)[3])
                ),
                m.and(
                        m.arithm(getColumn(deltaX, 0)[0], "=", getColumn(deltaX, 2)[0]),
                        m.arithm(getColumn(deltaX, 0)[1], "=", getColumn(deltaX, 2)[1]),
                        m.arithm(getColumn(deltaX, 0)[2], "=", getColumn(deltaX, 2)[2]),
                        m.arithm(getColumn(deltaX, 0)[3], "=", getColumn(deltaX, 2)[3]),
                        m.arithm(getColumn(deltaX, 0)[0], "=", getColumn(deltaX, 1)[0]),
                        m.arithm(getColumn(deltaX, 0)[1], "=", getColumn(deltaX, 1)[1]),
                        m.arithm(getColumn(deltaX, 0)[2], "=", getColumn(deltaX, 1)[2]),
                        m.arithm(getColumn(deltaX, 0)[3], "=", getColumn(deltaX, 1)[3])
                )
        );
    }

    /**
     * If column 0 equals column 2, column 1 must be lexicographically at most column 3, which
     * keeps only one order of those two columns in that case.
     */
    private static void impLeqOrLt(Model m, BoolVar[][] deltaX) {
        m.ifThen(
                m.and(
                        m.arithm(getColumn(deltaX, 0)[0], "=", getColumn(deltaX, 2)[0]),
                        m.arithm(getColumn(deltaX, 0)[1], "=", getColumn(deltaX, 2)[1]),
                        m.arithm(getColumn(deltaX, 0)[2], "=", getColumn(deltaX, 2)[2]),
                        m.arithm(getColumn(deltaX, 0)[3], "=", getColumn(deltaX, 2)[3])
                ),
                m.lexLessEq(getColumn(deltaX, 1), getColumn(deltaX, 3))
        );
    }

    /**
     * Column 0 must be lexicographically at most each of the other three columns, comparing cells
     * from row 0 downwards. An all-zero column 0 always satisfies this.
     */
    private static void symmetries(Model m, BoolVar[][] deltaX) {
        m.lexLessEq(getColumn(deltaX, 0), getColumn(deltaX, 1)).post();
        m.lexLessEq(getColumn(deltaX, 0), getColumn(deltaX, 2)).post();
        m.lexLessEq(getColumn(deltaX, 0), getColumn(deltaX, 3)).post();
    }

    private static void postMC(Model model, BoolVar a, BoolVar b, BoolVar c, BoolVar d, BoolVar e, BoolVar f, BoolVar g, BoolVar h) {
        a.eq(f).post();
        model.sum(new BoolVar[]{b, c, g}, "!=", 1).post();
        model.sum(new BoolVar[]{a, c, h}, "!=", 1).post();
        model.sum(new BoolVar[]{d, h, e}, "!=", 1).post();
    }


}
