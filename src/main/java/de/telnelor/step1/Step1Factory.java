/*
 * Supplies shared building blocks for step-one difference models in the Choco solver: a line
 * separator for output, a fixed table of allowed 7-bit column patterns, and two methods that post
 * constraints on 4x4 boolean difference grids. Callers build the table with createMC7 and pass it
 * to shiftrows. Both methods loop r from 0 to nbRounds-2, so the grids need at least nbRounds
 * round entries.
 */
package de.telnelor.step1;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.variables.BoolVar;
import org.chocosolver.solver.variables.IntVar;

public class Step1Factory {


    /**
     * Platform line separator that the subclass hooks append after each record they write to their
     * output buffers.
     */
    protected static final String EOL = System.getProperty("line.separator");

    /**
     * For each pair of consecutive rounds and each column j, row 1 of the next X grid copies row 0
     * of the current Y grid. A table constraint then ties seven cells to an MC7 row: Y[0][j],
     * Y[1][(j+3)%4], X[2][(j+2)%4], X[3][(j+1)%4], then next-round X rows 0, 2 and 3 in column j.
     * For j=0 that is Y[0][0], Y[1][3], X[2][2], X[3][1].
     */
    protected static void shiftrows(int nbRounds, Model m, Tuples tupleMC7, BoolVar[][][] deltaX, BoolVar[][][] deltaY) {
        for (int r = 0; r < nbRounds - 1; r++) {
            deltaX[r + 1][1][0].eq(deltaY[r][0][0]).post();
            m.table(new IntVar[]{deltaY[r][0][0], deltaY[r][1][3], deltaX[r][2][2], deltaX[r][3][1], deltaX[r + 1][0][0], deltaX[r + 1][2][0], deltaX[r + 1][3][0]}, tupleMC7).post();
            deltaX[r + 1][1][1].eq(deltaY[r][0][1]).post();
            m.table(new IntVar[]{deltaY[r][0][1], deltaY[r][1][0], deltaX[r][2][3], deltaX[r][3][2], deltaX[r + 1][0][1], deltaX[r + 1][2][1], deltaX[r + 1][3][1]}, tupleMC7).post();
            deltaX[r + 1][1][2].eq(deltaY[r][0][2]).post();
            m.table(new IntVar[]{deltaY[r][0][2], deltaY[r][1][1], deltaX[r][2][0], deltaX[r][3][3], deltaX[r + 1][0][2], deltaX[r + 1][2][2], deltaX[r + 1][3][2]}, tupleMC7).post();
            deltaX[r + 1][1][3].eq(deltaY[r][0][3]).post();
            m.table(new IntVar[]{deltaY[r][0][3], deltaY[r][1][2], deltaX[r][2][1], deltaX[r][3][0], deltaX[r + 1][0][3], deltaX[r + 1][2][3], deltaX[r + 1][3][3]}, tupleMC7).post();
        }
    }

    /**
     * Tuples(true) makes the listed rows the feasible ones. Each of the 34 rows gives values for
     * the seven variables in the order shiftrows passes them, so editing a row changes which
     * transitions every model accepts.
     */
    protected static Tuples createMC7() {
        Tuples tuples = new Tuples(true);

        tuples.add(0, 0, 0, 0, 0, 0, 0);
        tuples.add(1, 0, 0, 0, 1, 0, 1);
        tuples.add(0, 1, 0, 0, 0, 1, 0);
        tuples.add(1, 1, 0, 0, 1, 1, 1);
        tuples.add(0, 0, 1, 0, 1, 1, 1);
        tuples.add(1, 0, 1, 0, 0, 1, 0);
        tuples.add(1, 0, 1, 0, 1, 1, 1);
        tuples.add(0, 1, 1, 0, 1, 0, 1);
        tuples.add(0, 1, 1, 0, 1, 1, 1);
        tuples.add(1, 1, 1, 0, 0, 0, 0);
        tuples.add(1, 1, 1, 0, 0, 1, 0);
        tuples.add(1, 1, 1, 0, 1, 0, 1);
        tuples.add(1, 1, 1, 0, 1, 1, 1);
        tuples.add(0, 0, 0, 1, 1, 0, 0);
        tuples.add(1, 0, 0, 1, 0, 0, 1);
        tuples.add(1, 0, 0, 1, 1, 0, 1);
        tuples.add(0, 1, 0, 1, 1, 1, 0);
        tuples.add(1, 1, 0, 1, 0, 1, 1);
        tuples.add(1, 1, 0, 1, 1, 1, 1);
        tuples.add(0, 0, 1, 1, 0, 1, 1);
        tuples.add(0, 0, 1, 1, 1, 1, 1);
        tuples.add(1, 0, 1, 1, 0, 1, 1);
        tuples.add(1, 0, 1, 1, 1, 1, 0);
        tuples.add(1, 0, 1, 1, 1, 1, 1);
        tuples.add(0, 1, 1, 1, 0, 1, 1);
        tuples.add(0, 1, 1, 1, 0, 0, 1);
        tuples.add(0, 1, 1, 1, 1, 1, 1);
        tuples.add(0, 1, 1, 1, 1, 0, 1);
        tuples.add(1, 1, 1, 1, 0, 0, 1);
        tuples.add(1, 1, 1, 1, 0, 1, 1);
        tuples.add(1, 1, 1, 1, 1, 0, 0);
        tuples.add(1, 1, 1, 1, 1, 0, 1);
        tuples.add(1, 1, 1, 1, 1, 1, 0);
        tuples.add(1, 1, 1, 1, 1, 1, 1);

        return tuples;
    }

    /**
     * Only rows 0 and 1 are constrained, for rounds 0 to nbRounds-2. A sum that is not 1 allows 0,
     * 2 or 3 set bits. With X=1 and TK=0, Y must be 1, so a single difference can never appear or
     * vanish on its own.
     */
    protected static void addRoundKey(int nbRounds, Model m, BoolVar[][][] deltaX, BoolVar[][][] deltaTK, BoolVar[][][] deltaY) {
        for (int r = 0; r < nbRounds - 1; r++) {
            // for each column,
            // sum of the 3 diff bits <> 1
            for (int j = 0; j < 4; j++) {
                m.sum(new BoolVar[]{deltaX[r][0][j], deltaTK[r][0][j], deltaY[r][0][j]}, "!=", 1).post();
                m.sum(new BoolVar[]{deltaX[r][1][j], deltaTK[r][1][j], deltaY[r][1][j]}, "!=", 1).post();
            }
        }
    }

}
