/*
 * Builds Choco Solver models over boolean activity variables: 16 state cells for each round, and 8
 * tweakey cells plus 8 DY cells between consecutive rounds. Each public builder follows the same
 * path. It creates the variables and pins part of the state, either the column sums of round
 * NBROUNDS/2 or the whole of round e. The inherited addRoundKey and shiftrows then post the round
 * relations. Tweakey cells are grouped into eight lanes through the pt2 permutation, and each lane
 * is allowed to be inactive in at most one of its rounds unless it is off throughout. Enumerate
 * builders write every solution to the caller's buffer; optimize builders minimise the active
 * count and write each improving value.
 */
package de.telnelor.step1.tk2;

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
 * Holds only static builders and the shared pt2 table. Each builder returns a Model without
 * solving it, and the buffer it receives is filled only while the caller runs that model's solver.
 */
public class TK2Step1Factory extends Step1Factory {

    /**
     * Permutation of the tweakey cell indices 0..7, where index = row*4 + col in a 2x4 tweakey
     * matrix. Each value appears once, so the builders can invert it. Cell c two tweakey rounds
     * later takes the difference of cell pt2[c]; updateTK posts this same mapping.
     */
    private static int[] pt2 = {1, 7, 0, 5, 2, 6, 4, 3};

    /**
     * This functions build a model to compute all the different differential
     * pattern with fixed number of active SBs. The column sums of the middle
     * state DeltaX[NBROUNDS / 2] are fixed.
     *
     * @param buffer Used internally to store part of the solution
     * @param NBROUNDS Number of rounds
     * @param NBSB Number of active SBoxes in the entire structure
     * @param col0Sum : sum of the column 0 in DeltaX[NBROUNDS / 2]
     * @param col1Sum : sum of the column 1 in DeltaX[NBROUNDS / 2]
     * @param col2Sum : sum of the column 2 in DeltaX[NBROUNDS / 2]
     * @param col3Sum : sum of the column 3 in DeltaX[NBROUNDS / 2]
     * @return Model to generate the different differential patterns
     */
    public static Model enumerate(StringBuffer buffer, int NBROUNDS, int NBSB,
                                  int col0Sum, int col1Sum, int col2Sum, int col3Sum) {

        // creation and declaration of the model
        Model m = new Model();

        // Extension table handed to shiftrows; each model builds its own copy.
        Tuples tupleMC7 = createMC7();

        // creation and declaration of the variables of TK2Step1Factory that will be used to model the problem
        final BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4];
        // One 2x4 tweakey matrix sits between each pair of consecutive states, so NBROUNDS must be
        // at least 1 or these allocations throw NegativeArraySizeException.
        final BoolVar[][][] DeltaTK12 = new BoolVar[NBROUNDS - 1][2][4];
        final BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4];
        // Counts the even-indexed tweakey rounds 0,2,4,... among the NBROUNDS-1 rounds, i.e. the
        // ceiling of (NBROUNDS-1)/2. NBROUNDS=6 gives 2+1=3 (rounds 0,2,4), and NBROUNDS=7 gives
        // 3+0=3.
        int size = ((NBROUNDS - 1) / 2) + (NBROUNDS - 1) % 2;
        // Row j holds pt2 applied j times to each cell index, with row 0 being the identity.
        int[][] pt2it = new int[size][8];// permutation table 
        // p[k][j] is the cell that j applications of pt2 send to k, i.e. the inverse of row j of
        // pt2it.
        int[][] p = new int[8][size];
        // Needed when NBROUNDS=1, where size is 0 and pt2it has no row 0 to write.
        if (size > 0) {
            pt2it[0][0] = 0;
            pt2it[0][1] = 1;
            pt2it[0][2] = 2;
            pt2it[0][3] = 3;
            pt2it[0][4] = 4;
            pt2it[0][5] = 5;
            pt2it[0][6] = 6;
            pt2it[0][7] = 7;
        }
        // attention we only need the indices until NBROUND/2 that's the reason why we reduce the borns of the boucle
        for (int j = 0; j < size - 1; j++) {
            for (int i = 0; i < 8; i++) {
                // Row 1 equals pt2 itself. For example, pt2it[2][0] = pt2[pt2[0]] = pt2[1] = 7.
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
        }
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < size; j++) {
                    // Each row is a permutation, so exactly one i matches each (k, j) and every
                    // entry of p gets set. For example, pt2[2] = 0 gives p[0][1] = 2.
                    if (pt2it[j][i] == k) {
                        p[k][j] = i;
                    }
                }
            }
        }
        // associating the variables to the model
        for (int i = 0; i < NBROUNDS; i++) {
            // Replaces the preallocated row with a fresh 4x4 matrix of model variables; every
            // round uses the name DX.
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK12[i] = m.boolVarMatrix("DTK12", 2, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }
        // affected the values the sum of each column 
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 0), "=", col0Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 1), "=", col1Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 2), "=", col2Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 3), "=", col3Sum).post();

        // calling functions to generate the models
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK12, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        BoolVar[][] paquetP = new BoolVar[8][size];
        // Even tweakey rounds feed paquetP and odd ones feed paquetI. There are
        // floor((NBROUNDS-1)/2) odd rounds.
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                // Packet i starts at cell i of tweakey round 0, since p[i][0] = i, and follows
                // that cell through pt2 up to round 2j. For packet 0, round 2 uses cell p[0][1] =
                // 2 (row 0, column 2), which is the cell updateTK ties to cell 0 of round 0.
                paquetP[i][j] = DeltaTK12[2 * j][row][col];

            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                // Odd rounds are grouped the same way, with each packet starting from tweakey
                // round 1.
                paquetI[i][j] = DeltaTK12[2 * j + 1][row][col];
            }
        }
        // The enumerated domain {0, size-1, size} means a lane is either inactive in all its
        // rounds or active in all but at most one. With size=3 the sum may be 0, 2 or 3. With
        // size=1 the domain reduces to {0,1}, and with size=0 it reduces to the value 0 that an
        // empty sum takes.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }

        // Applies the same rule to odd-round lanes, with (NBROUNDS-1)/2 in place of size.
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // Counts active cells over every round, in the range 0..16*NBROUNDS. Because this is an
        // equality, only patterns with exactly NBSB active cells are produced.
        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        Solver mysolver = m.getSolver();
        // search order starts at the middle round and alternates outwards
        IntVar[][][] dd = new IntVar[NBROUNDS][][];
        // Worked order for NBROUNDS=5: l=2, and q=0..4 gives rounds 2,1,3,0,4. For NBROUNDS=6 it
        // gives 3,2,4,1,5,0, so each round appears exactly once.
        int l = NBROUNDS >> 1;
        for (int q = 0; q < NBROUNDS; q++) {
            int index = l + (q % 2 == 0 ? q / 2 : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }
        // Only DeltaX cells are listed, each tried at its lower bound 0 first. Tweakey and DY
        // variables are not in this strategy.
        mysolver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        // With NBROUNDS=1 there is no tweakey matrix, so only DeltaX forms the no-good scope.
        // Otherwise each found solution is forbidden on DeltaX and DeltaTK12 together, so two
        // patterns that differ only in DY are not reported separately.
        if (DeltaTK12.length == 0) {
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        } else {
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.append(ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK12)));
        }

        // Runs once per solution and reads the current variable values, appending one record per
        // solution in search order.
        m.addHook("PRINTER", (IMonitorSolution) () -> {
            buffer.append("DX = ");
            for (int round = 0; round < DeltaX.length; round++) {
                for (int row = 0; row < 4; row++) {
                    for (int col = 0; col < 4; col++) {
                        // Writes the cells round by round in row-major order, 16 values per round,
                        // each followed by a comma.
                        buffer.append(DeltaX[round][row][col].getValue()).append(",");
                    }
                }
            }
            // EOL is inherited. End closes the DX list, and the DTK12 list that follows has 8
            // values per tweakey round.
            buffer.append("End").append(EOL);

            buffer.append("DTK12 = ");
            for (int round = 0; round < DeltaTK12.length; round++) {
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaTK12[round][row][col].getValue() + ",");
                    }
                }
            }
            buffer.append("End").append(EOL);

            // This separator line closes one solution record.
            buffer.append("==========").append(EOL);
        });

        return m;
    }

    /**
     * This functions build a model to compute all the different differential
     * pattern with fixed number of active SBs, with the state of round e fixed.
     *
     * @param buffer Used internally to store part of the solution
     * @param NBROUNDS Number of rounds
     * @param NBSB Number of active SBoxes in the entire structure
     * @param e : index of the round whose state is fixed
     * @param etat : a vector of 16 input differences at the chosen state of the
     * structure
     * @return Model to generate the different differential patterns
     */
    public static Model enumerate(StringBuffer buffer, int NBROUNDS, int NBSB, int e, int[] etat) {

        // creation and declaration of the model
        Model m = new Model();

        // Uses the same variables and lane construction as the column-sum enumerate; only the
        // pinned part of the state differs.
        Tuples tupleMC7 = createMC7();
        // creation and declaration of the variables of TK2Step1Factory that will be used to model the problem
        final BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4];

        final BoolVar[][][] DeltaTK12 = new BoolVar[NBROUNDS - 1][2][4];

        final BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4];

        int size = ((NBROUNDS - 1) / 2) + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];// permutation table 
        int[][] p = new int[8][size];
        if (size > 0) {
            pt2it[0][0] = 0;
            pt2it[0][1] = 1;
            pt2it[0][2] = 2;
            pt2it[0][3] = 3;
            pt2it[0][4] = 4;
            pt2it[0][5] = 5;
            pt2it[0][6] = 6;
            pt2it[0][7] = 7;
        }
        for (int j = 0; j < size - 1; j++) {
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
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

        // associating the variables to the model
        for (int i = 0; i < NBROUNDS; i++) {
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK12[i] = m.boolVarMatrix("DTK12", 2, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }

        // each variable is set to the corresponding input pattern for the state e 
        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            // Pins round e row-major: etat[i] sets row i/4, column i%4, so etat[6] sets row 1,
            // column 2. e must lie in 0..NBROUNDS-1 and etat must hold at least 16 entries. A
            // value other than 0 or 1 leaves no solution.
            DeltaX[e][r][c].eq(etat[i]).post();
        }
        // calling functions to generate the models
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK12, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK12[2 * j][row][col];

            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK12[2 * j + 1][row][col];
            }
        }

        // Applies the same lane rule as the other enumerate: a lane is off in all its rounds or
        // inactive in at most one.
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // add the constraint that the number of active SB is equal to NBSB
        m.sum(ArrayUtils.flatten(DeltaX), "=", NBSB).post();

        // parameters of the solver to enumerate the differenntial patterns
        Solver mysolver = m.getSolver();
        IntVar[][][] dd = new IntVar[NBROUNDS][][];
        int l = NBROUNDS >> 1;
        for (int q = 0; q < NBROUNDS; q++) {
            // Uses the same middle-out order as the other enumerate, with round NBROUNDS>>1 first.
            int index = l + (q % 2 == 0 ? q / 2 : -(q / 2 + 1));
            dd[q] = DeltaX[index];
        }
        mysolver.setSearch(Search.inputOrderLBSearch(ArrayUtils.flatten(dd)));

        // Uses the same no-good scope choice, with DeltaX alone when NBROUNDS=1.
        if (DeltaTK12.length == 0) {
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.flatten(DeltaX));
        } else {
            mysolver.setNoGoodRecordingFromSolutions(ArrayUtils.append(ArrayUtils.flatten(DeltaX), ArrayUtils.flatten(DeltaTK12)));
        }

        // Writes the same record format as the column-sum enumerate.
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

            buffer.append("DTK12 = ");
            for (int round = 0; round < DeltaTK12.length; round++) {
                for (int row = 0; row < 2; row++) {
                    for (int col = 0; col < 4; col++) {
                        buffer.append(DeltaTK12[round][row][col].getValue() + ",");
                    }
                }
            }
            buffer.append("End").append(EOL);

            buffer.append("==========").append(EOL);
        });
        return m;
    }

    /**
     * This functions build a model to find one differential pattern with
     * minimum number of active SBs. The idea is to set up a counter which
     * compute the number of active SB and perform the minimisation with
     * respect to it while the number of active SB is strictly positive
     *
     * @param buffer Used internally to store part of the solution
     * @param NBROUNDS Number of rounds
     * @param OBJBOUND bounds the number of active SB at this value
     * @param col0Sum : sum of the column 0 in DeltaX[NBROUNDS / 2]
     * @param col1Sum : sum of the column 1 in DeltaX[NBROUNDS / 2]
     * @param col2Sum : sum of the column 2 in DeltaX[NBROUNDS / 2]
     * @param col3Sum : sum of the column 3 in DeltaX[NBROUNDS / 2]
     * @return Model to find one differential pattern
     */
    public static Model optimize(StringBuffer buffer, int NBROUNDS, int OBJBOUND, int col0Sum, int col1Sum, int col2Sum, int col3Sum) {

        // creation and declaration of the model
        Model m = new Model();

        Tuples tupleMC7 = createMC7();

        // creation and declaration of the variables of TK2Step1Factory that will be used to model the problem
        final BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4];

        final BoolVar[][][] DeltaTK12 = new BoolVar[NBROUNDS - 1][2][4];

        final BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4];

        int size = ((NBROUNDS - 1) / 2) + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];// permutation table 
        int[][] p = new int[8][size];
        if (size > 0) {
            pt2it[0][0] = 0;
            pt2it[0][1] = 1;
            pt2it[0][2] = 2;
            pt2it[0][3] = 3;
            pt2it[0][4] = 4;
            pt2it[0][5] = 5;
            pt2it[0][6] = 6;
            pt2it[0][7] = 7;
        }
        for (int j = 0; j < size - 1; j++) {
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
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
        for (int i = 0; i < NBROUNDS; i++) {
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK12[i] = m.boolVarMatrix("DTK12", 2, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }

        // Pins the column sums of round NBROUNDS/2, so sums outside 0..4 make the model
        // infeasible.
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 0), "=", col0Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 1), "=", col1Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 2), "=", col2Sum).post();
        m.sum(ArrayUtils.getColumn(DeltaX[NBROUNDS / 2], 3), "=", col3Sum).post();

        // calling functions to generate the models
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK12, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK12[2 * j][row][col];

            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK12[2 * j + 1][row][col];
            }
        }
        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 1, size});
        for (int i = 0; i < 8; i++) {
            // Each lane is either off everywhere or inactive in at most one of its rounds.
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // the number of active SB is the objective
        IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        // The lower bound of 1 excludes the all-zero pattern. The upper bound is min(16*NBROUNDS,
        // OBJBOUND), so NBROUNDS=3 with OBJBOUND=100 gives 1..48.
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();

        // set up of the solver
        m.setObjective(Model.MINIMIZE, obj);
        Solver solver = m.getSolver();
        // No-goods taken at each restart keep the search from revisiting branches already refuted.
        solver.setNoGoodRecordingFromRestarts();
        // Restarts once the fail count exceeds the current cutoff, which is 500 times the Luby
        // sequence 1,1,2,1,1,2,4,..., with at most 5000 restarts.
        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500), 5000);

        // Branches on DeltaX only. domOverWDeg prefers cells tied to many failures, and
        // lastConflict first retries the variable from the latest conflict.
        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));

        // Under minimisation each reported solution improves on the previous one, so the last OBJ
        // line holds the best value found.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }

    /**
     * This functions build a model to find one differential pattern with
     * minimum number of active SBs. The idea is to set up a counter which
     * compute the number of active SB and perform the minimisation with
     * respect to it while the number of active SB is strictly positive
     *
     * @param buffer Used internally to store part of the solution
     * @param NBROUNDS Number of rounds
     * @param OBJBOUND bounds the number of active SB at this value
     * @param e : index of the round whose state is fixed
     * @param etat : a vector of 16 input differences at the chosen state of the
     * structure
     * @return Model to find one differential pattern
     */
    public static Model optimize(StringBuffer buffer, int NBROUNDS, int OBJBOUND, int e, int[] etat) {

        // creation and declaration of the model
        Model m = new Model();

        // Builds the same model as the column-sum optimize, except that round e is pinned to etat.
        Tuples tupleMC7 = createMC7();

        // creation and declaration of the variables of TK2Step1Factory that will be used to model the problem
        final BoolVar[][][] DeltaX = new BoolVar[NBROUNDS][4][4];

        final BoolVar[][][] DeltaTK12 = new BoolVar[NBROUNDS - 1][2][4];

        final BoolVar[][][] DeltaY = new BoolVar[NBROUNDS - 1][2][4];

        int size = ((NBROUNDS - 1) / 2) + (NBROUNDS - 1) % 2;
        int[][] pt2it = new int[size][8];// permutation table 

        int[][] p = new int[8][size];
        if (size > 0) {
            pt2it[0][0] = 0;
            pt2it[0][1] = 1;
            pt2it[0][2] = 2;
            pt2it[0][3] = 3;
            pt2it[0][4] = 4;
            pt2it[0][5] = 5;
            pt2it[0][6] = 6;
            pt2it[0][7] = 7;
        }
        for (int j = 0; j < size - 1; j++) {
            for (int i = 0; i < 8; i++) {
                pt2it[j + 1][i] = pt2[pt2it[j][i]];
            }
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
        for (int i = 0; i < NBROUNDS; i++) {
            DeltaX[i] = m.boolVarMatrix("DX", 4, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaTK12[i] = m.boolVarMatrix("DTK12", 2, 4);
        }
        for (int i = 0; i < NBROUNDS - 1; i++) {
            DeltaY[i] = m.boolVarMatrix("DY", 2, 4);
        }

        for (int i = 0; i < 16; i++) {
            int r = i / 4;
            int c = i % 4;
            // etat[i] sets row i/4, column i%4 of round e. It needs at least 16 entries, each 0 or
            // 1, for the model to be satisfiable.
            DeltaX[e][r][c].eq(etat[i]).post();
        }

        // calling functions to generate the models
        addRoundKey(NBROUNDS, m, DeltaX, DeltaTK12, DeltaY);
        shiftrows(NBROUNDS, m, tupleMC7, DeltaX, DeltaY);

        BoolVar[][] paquetP = new BoolVar[8][size];
        BoolVar[][] paquetI = new BoolVar[8][(NBROUNDS - 1) / 2];

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < size; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetP[i][j] = DeltaTK12[2 * j][row][col];

            }
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < (NBROUNDS - 1) / 2; j++) {
                int row = p[i][j] / 4;
                int col = p[i][j] % 4;
                paquetI[i][j] = DeltaTK12[2 * j + 1][row][col];
            }
        }

        IntVar[] sumPaquetP = m.intVarArray("S", 8, new int[]{0, size - 1, size});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetP[i], "=", sumPaquetP[i]).post();
        }
        IntVar[] sumPaquetI = m.intVarArray("S", 8, new int[]{0, (NBROUNDS - 1) / 2 - 1, (NBROUNDS - 1) / 2});
        for (int i = 0; i < 8; i++) {
            m.sum(paquetI[i], "=", sumPaquetI[i]).post();
        }

        // the number of active SB is the objective
        IntVar obj = m.intVar(1, Math.min(16 * NBROUNDS, OBJBOUND));
        // Because round e counts toward obj, the minimum can be no smaller than the number of ones
        // in etat.
        m.sum(ArrayUtils.flatten(DeltaX), "=", obj).post();

        // set up of the solver
        m.setObjective(Model.MINIMIZE, obj);
        Solver solver = m.getSolver();
        solver.setNoGoodRecordingFromRestarts();
        // Uses the same Luby restart policy as the column-sum optimize, with a scale of 500 and a
        // limit of 5000 restarts.
        solver.setRestarts(l -> solver.getFailCount() > l, new LubyCutoffStrategy(500), 5000);

        solver.setSearch(Search.lastConflict(Search.domOverWDegSearch(ArrayUtils.flatten(DeltaX))));

        // Writes one OBJ line for each improving solution.
        m.addHook("PRINTER", (IMonitorSolution) () -> buffer.append("OBJ = ").append(obj.getValue()).append(EOL));
        return m;
    }

    /**
     * Links each tweakey cell to the cell two rounds earlier according to the
     * tweakey permutation
     *
     * @param NBROUNDS Number of rounds
     * @param deltaTK12 The input/output variables
     */
    private static void updateTK(int NBROUNDS, BoolVar[][][] deltaTK12) {
        // Ties round k+1 to round k-1 for k=1..NBROUNDS-3, covering round pairs (0,2) up to
        // (NBROUNDS-4, NBROUNDS-2), the last tweakey round. NBROUNDS=5 gives rounds 2 from 0 and 3
        // from 1. Below 4 no constraint is posted.
        for (int k = 1; k < NBROUNDS - 2; k++) {
            // Each line sets cell c of the later round equal to cell pt2[c] of the earlier round,
            // with c = row*4 + col. Here cell 0 takes cell 1, and the next line has cell 1 take
            // cell 7.
            deltaTK12[k + 1][0][0].eq(deltaTK12[k - 1][0][1]).post();
            deltaTK12[k + 1][0][1].eq(deltaTK12[k - 1][1][3]).post();
            deltaTK12[k + 1][0][2].eq(deltaTK12[k - 1][0][0]).post();
            deltaTK12[k + 1][0][3].eq(deltaTK12[k - 1][1][1]).post();
            deltaTK12[k + 1][1][0].eq(deltaTK12[k - 1][0][2]).post();
            deltaTK12[k + 1][1][1].eq(deltaTK12[k - 1][1][2]).post();
            deltaTK12[k + 1][1][2].eq(deltaTK12[k - 1][1][0]).post();
            deltaTK12[k + 1][1][3].eq(deltaTK12[k - 1][0][3]).post();

        }
    }
}
