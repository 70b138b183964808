/*
 * Builds Choco constraint models over 0/1 activity patterns: DX cells per round, two-row round-key
 * cells DTK123 and intermediate DY cells. All four builders share one core. They create the
 * variables and hand them to the inherited addRoundKey and shiftrows. They follow each of the
 * eight key cells along the powers of pt2 through the even-indexed and the odd-indexed round keys,
 * restricting how many times it is active. They then tie the total of active DX cells to a count.
 * The enumerate variants fix that count to NBSB and write every solution to the caller's buffer,
 * while the optimize variants minimise it with restarts. Each call builds a fresh Model, and the
 * only shared state is the static pt2 table, which every builder reads and none writes.
 */
package de.telnelor.step1.tk3;

import de.telnelor.step1.Step1Factory;

import org.chocosolver.cutoffseq.LubyCutoffStrategy;
import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;
import org.chocosolver.solver.search.strategy.Search;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;
import org.chocosolver.util.tools.ArrayUtils;

/**
 * Factory for choco models of TK3_1
 */
public class TK3Step1Factory extends Step1Factory {
    /**
     * Cell indices 0..7 stand for row index/4 and column index%4 of the two key rows; the builders
     * take powers of this table to follow one cell through successive round keys of the same
     * parity.
     */
    private static int[] pt2 = new int[]{1, 7, 0, 5, 2, 6, 4, 3}; // row-permutation

    /**
     * Model for enumeration of trails with given column sums and number of active sboxes
     *
     * @param NBROUNDS the number of rounds
     * @param NBSB     the number of active sboxes
     * @param col0Sum  the number of active cells in column 0 of the middle round
     * @param col1Sum  the number of active cells in column 1 of the middle round
     * @param col2Sum  the number of active cells in column 2 of the middle round
     * @param col3Sum  the number of active cells in column 3 of the middle round
     * @return choco model for enumeration of trails according to given parameters
     */
    public static Model enumerate(StringBuffer buffer, final int NBROUNDS, final int NBSB, final int col0Sum, final int col1Sum, final int col2Sum, final int col3Sum) {
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4]; // before SB in Round i ...
        BoolVar[][][] DeltaTK123 = new BoolVar[NBROUNDS - 1][2][4]; // round keys for different TK-versions without top and bottom line (all zeros)
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4]; // before MC in Round i ...

        // size counts the even-indexed round keys among the NBROUNDS-1 keys, i.e.
        // ceil((NBROUNDS-1)/2): NBROUNDS=5 gives keys 0..3 and size 2, and NBROUNDS=4 gives keys
        // 0..2 and size 2 (keys 0 and 2).
        final int size = (NBROUNDS - 1) / 2 + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];
        int[][] p = new int[8][size];

        // first iteration is the identity permutation
        if (size > 0)
            pt2it[0] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        // Row j+1 applies pt2 to row j, so pt2it[j] is pt2 composed j times and pt2it[1] equals
        // pt2.
        for (int j = 0; j < size - 1; j++)
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
        // Inverts each power: p[k][j] is the index i with pt2it[j][i] == k, so p[k][0] = k and,
        // because pt2[2] = 0, p[0][1] = 2; each power is a permutation, so exactly one i matches
        // each k and j.
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < size; j++) {
                    if (pt2it[j][i] == k) {
                        p[k][j] = i;
                    }
                }
            }
        }

        // creating variables for the states and round keys
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);

        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK123[i] = m.boolVarMatrix("DTK123", 2, 4);

        // creating variables for the intermediate before mixcols
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // Fix the number of active cells per column in the middle round
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 0), "=", col0Sum).post();
        // NBROUNDS / 2 selects the middle round (round 2 for both 4 and 5 rounds), and the four
        // column sums together fix its active-cell count to col0Sum+col1Sum+col2Sum+col3Sum.
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 1), "=", col1Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 2), "=", col2Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 3), "=", col3Sum).post();

        // Both inherited helpers receive the arrays filled above, so they must run after the
        // variables exist; shiftrows also receives the tuple table returned by createMC7.
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK123, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        // Zeilenvektoren der Paketunterschiede
        BoolVar[][] paquetP = new BoolVar[8][size];
        // paquetI has one column per odd-indexed key, (NBROUNDS-1)/2 of them; with NBROUNDS=4 that
        // is only key 1.
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        // Row i of paquetP picks, in keys 0, 2, 4, ..., the cell at index p[i][j], so it follows
        // one cell through the powers of pt2; paquetP[0] is key 0 cell (0,0), then key 2 cell
        // (0,2).
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK123[2 * j][row][col];
            }
        }
        // The odd chain reuses p with j starting at 0, so the walk over keys 1, 3, 5, ... starts
        // from the identity at key 1.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK123[2 * j + 1][row][col];
            }
        }

        // A chain's sum may only be 0, size-2, size-1 or size: the cell is either inactive in
        // every key of the chain or inactive in at most two of them; size 4 allows 0, 2, 3 or 4.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 2, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        // The same rule, applied to the odd chains with (NBROUNDS-1)/2 in place of size.
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 2, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // Gesamtzahl an aktiven S-Boxen
        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        // Search strategy
        Solver mysolver = m.getSolver();
        // dd holds the DX rounds in branching order, starting at the middle round and then
        // alternating one below and one above: 2, 1, 3, 0, 4 for five rounds and 2, 1, 3, 0 for
        // four.
        final IntVar[][][] dd = new IntVar[NBROUNDS][][];
        int middle = NBROUNDS >> 1;
        for (int q = 0; q < NBROUNDS; q++) {
            // to keep all column sums fixed we have to start from the middle
            int index = middle + (q % 2 == 0 ? (q / 2) : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }

        // Cells are branched in dd order, each set first to its lower bound 0, so inactive cells
        // are tried before active ones; only DX is branched on.
        mysolver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        // enable nogood recording from solutions
        if(DeltaTK123.length == 0)
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        else
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK123)}));

        // Every solution appends one line with all DX values round by round in row-major order and
        // one line with all DTK123 values. Each value is followed by a comma, each line ends with
        // End and the inherited EOL, and a separator line comes last, so the caller's buffer grows
        // by one block per solution.
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX = ");
            for (int round = 0; round < DeltaX.length; round++) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaX[round][row][col].getValue()).append(",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("DTK123 = ");
            for (int round = 0; round < DeltaTK123.length; round++) {
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaTK123[round][row][col].getValue() + ",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });

        // The model is returned unsolved; the hook fires while the caller runs its solver.
        return m;
    }

    /**
     * Model for enumeration of trails according to a state during Step 1 and 2
     *
     * @param NBROUNDS the number of rounds
     * @param NBSB     the number of active sboxes
     * @param stateRound the type (round) of the state
     * @param state      array of Integers representing bit values of the state
     * @return choco model for enumeration of trails according to given parameters
     */
    public static Model enumerate(StringBuffer buffer, final int NBROUNDS, final int NBSB, final int stateRound, final int[] state) {
        // Same construction as the column-sum enumerate, except that a whole DX state at one round
        // is fixed instead of the middle-round column sums.
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4]; // before SB in Round i ...
        BoolVar[][][] DeltaTK123 = new BoolVar[NBROUNDS - 1][2][4]; // round keys for different TK-versions without top and bottom line (all zeros)
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4]; // before MC in Round i ...

        // As above, size is ceil((NBROUNDS-1)/2), and p[k][j] inverts the j-th power of pt2.
        final int size = (NBROUNDS - 1) / 2 + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];
        int[][] p = new int[8][size];

        // first iteration is the identity permutation
        if (size > 0)
            pt2it[0] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        for (int j = 0; j < size - 1; j++)
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < size; j++) {
                    if (pt2it[j][i] == k) {
                        p[k][j] = i;
                    }
                }
            }
        }

        // creating variables for the states and round keys
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);

        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK123[i] = m.boolVarMatrix("DTK123", 2, 4);

        // creating variables for the intermediate before mixcols
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // Set the state
        for (int i = 0; i < 16; i++) {
            // state is read row-major, index i going to row i/4 and column i%4, so it needs at
            // least 16 entries and stateRound must lie in 0..NBROUNDS-1; any entry other than 0 or
            // 1 leaves its BoolVar no value, and the model has no solution.
            int r = i / 4;
            int c = i % 4;
            DeltaX[stateRound][r][c].eq(state[i]).post();
        }

        // Because the column sums are absent, the fixed state together with NBSB and the chain
        // sums is what restricts the trails.
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK123, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        // Zeilenvektoren der Paketunterschiede
        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK123[2 * j][row][col];
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK123[2 * j + 1][row][col];
            }
        }

        // Chain sums are limited to 0 or at least the chain length minus two, for both parities,
        // exactly as in the first builder.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 2, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 2, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // Gesamtzahl an aktiven S-Boxen
        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        // Search strategy
        Solver mysolver = m.getSolver();
        final IntVar[][][] dd = new IntVar[NBROUNDS][][];
        // The branching order still starts at the middle round, even when stateRound lies
        // elsewhere and its cells are already fixed by the eq constraints.
        int middle = NBROUNDS >> 1;
        for (int q = 0; q < NBROUNDS; q++) {
            // start from the middle round and alternate outwards
            int index = middle + (q % 2 == 0 ? (q / 2) : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }

        // With nogoods recorded on DX and DTK123, two solutions never agree on all of them, so
        // patterns differing only in DY are listed once.
        mysolver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        // enable nogood recording from solutions
        if(DeltaTK123.length == 0)
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        else
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.append(new BoolVar[][]{ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK123)}));

        // The same per-solution dump as in the column-sum enumerate, appended to this call's
        // buffer.
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX = ");
            for (int round = 0; round < DeltaX.length; round++) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaX[round][row][col].getValue()).append(",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("DTK123 = ");
            for (int round = 0; round < DeltaTK123.length; round++) {
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaTK123[round][row][col].getValue() + ",");
                    }
                }
            }
            buffer.append("End").append(EOL);
            buffer.append("==========").append(EOL);
        });

        return m;
    }

    /**
     * Model for optimization of a differential characteristic
     *
     * @param NBROUNDS the number of rounds
     * @param OBJBOUND the initial bound
     * @param col0Sum  the number of active cells in column 0 of the middle round
     * @param col1Sum  the number of active cells in column 1 of the middle round
     * @param col2Sum  the number of active cells in column 2 of the middle round
     * @param col3Sum  the number of active cells in column 3 of the middle round
     * @return choco model for optimization according to given parameters
     */
    public static Model optimize(StringBuffer buffer, final int NBROUNDS, final int OBJBOUND, final int col0Sum, final int col1Sum, final int col2Sum, final int col3Sum) {
        // Same variables, chains and middle-round column sums as the first enumerate, but the DX
        // total becomes a variable to minimise instead of a fixed NBSB.
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4]; // before SB in Round i ...
        BoolVar[][][] DeltaTK123 = new BoolVar[NBROUNDS - 1][2][4]; // round keys for different TK-versions without top and bottom line (all zeros)
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4]; // before MC in Round i ...

        // size and p are computed exactly as in the enumerate builders and feed the chain sums
        // below.
        final int size = (NBROUNDS - 1) / 2 + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];
        int[][] p = new int[8][size];

        // first iteration is the identity permutation
        if (size > 0)
            pt2it[0] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        for (int j = 0; j < size - 1; j++)
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < size; j++) {
                    if (pt2it[j][i] == k) {
                        p[k][j] = i;
                    }
                }
            }
        }

        // creating variables for the states and round keys
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);

        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK123[i] = m.boolVarMatrix("DTK123", 2, 4);

        // creating variables for the intermediate before mixcols
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // Fix the number of active cells per column in the middle round
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 0), "=", col0Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 1), "=", col1Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 2), "=", col2Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 3), "=", col3Sum).post();

        // As in the enumerate builders, these helpers must run after every variable array is
        // filled.
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK123, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        // Zeilenvektoren der Paketunterschiede
        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK123[2 * j][row][col];
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK123[2 * j + 1][row][col];
            }
        }

        // With size 3 the allowed chain sums are 0, 1, 2 or 3.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 2, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 2, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // Gesamtzahl an aktiven S-Boxen
        final IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        // obj spans 1 to min(16*NBROUNDS, OBJBOUND), where 16*NBROUNDS is the number of DX cells;
        // the lower bound 1 excludes the all-inactive trail, and NBROUNDS 3 with OBJBOUND 100
        // gives 1..48.
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();
        m.setObjective(Model.MINIMIZE, obj);

        // Configuration de la methode de recherche (req. glouton + redemarrage)
        Solver solver = m.getSolver();
        // Nogoods taken at each restart keep branches refuted before the restart from being
        // explored again.
        solver.setNoGoodRecordingFromRestarts();
        // A restart fires once the solver's fail count exceeds the current cutoff c. The cutoffs
        // follow a Luby sequence scaled by 500 (500, 500, 1000, 500, 500, 1000, 2000, ...), and no
        // more than 5000 restarts are made.
        solver.setRestarts(c -> solver.getFailCount() > c,
                new LubyCutoffStrategy(500), 5000);
        // dom/wdeg picks the DX cell with the smallest ratio of domain size to failure-weighted
        // degree, and lastConflict first retries the variable behind the latest failure.
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));
        // Under minimisation each solution improves on the last, so the hook writes only the
        // current objective, not the trail itself.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));

        return m;
    }

    /**
     * Model for optimization of a differential characteristic according to a given state
     *
     * @param NBROUNDS the number of rounds
     * @param OBJBOUND the initial bound
     * @param stateRound the type (round) of the state
     * @param state      array of Integers representing bit values of the state
     * @return choco model for optimization according to given parameters
     */
    public static Model optimize(StringBuffer buffer, final int NBROUNDS, final int OBJBOUND, final int stateRound, final int[] state) {
        // Same objective and restart setup as the column-sum optimize, with a fixed DX state at
        // stateRound in place of the column sums.
        Model m = new Model();
        Tuples tupleMC7 = createMC7();

        BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4]; // before SB in Round i ...
        BoolVar[][][] DeltaTK123 = new BoolVar[NBROUNDS - 1][2][4]; // round keys for different TK-versions without top and bottom line (all zeros)
        BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4]; // before MC in Round i ...

        final int size = (NBROUNDS - 1) / 2 + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];
        int[][] p = new int[8][size];

        // first iteration is the identity permutation
        if (size > 0)
            pt2it[0] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        for (int j = 0; j < size - 1; j++)
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < size; j++) {
                    if (pt2it[j][i] == k) {
                        p[k][j] = i;
                    }
                }
            }
        }

        // creating variables for the states and round keys
        for (int i = 0; i < NBROUNDS; i++)
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);

        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaTK123[i] = m.boolVarMatrix("DTK123", 2, 4);

        // creating variables for the intermediate before mixcols
        for (int i = 0; i < NBROUNDS - 1; i++)
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);

        // Set the state
        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            // The same row-major reading as in the state enumerate: 16 entries, each 0 or 1, at a
            // round in 0..NBROUNDS-1.
            DeltaX[stateRound][r][c].eq(state[i]).post();
        }

        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK123, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        // Zeilenvektoren der Paketunterschiede
        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK123[2 * j][row][col];
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK123[2 * j + 1][row][col];
            }
        }

        // Chain sums follow the same 0-or-length-minus-at-most-two rule for even and odd keys.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 2, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 2, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // Gesamtzahl an aktiven S-Boxen
        final IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        // The fixed state also raises the lowest reachable objective to at least the number of
        // ones in state.
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();
        m.setObjective(Model.MINIMIZE, obj);

        // Configuration de la methode de recherche (req. glouton + redemarrage)
        Solver solver = m.getSolver();
        // Restart nogoods, the Luby cutoffs from 500 and the 5000-restart cap match the other
        // optimize builder.
        solver.setNoGoodRecordingFromRestarts();
        solver.setRestarts(c -> solver.getFailCount() > c,
                new LubyCutoffStrategy(500), 5000);
        // Branching is on DX only; DTK123 and DY are not listed in the strategy.
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));
        // As in the other optimize builder, only the objective value is appended per improving
        // solution.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));

        return m;
    }
}
