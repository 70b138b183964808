/*
 * Parses the round count, an objective bound, a split mode and a thread count from the command
 * line, then fills a SolvingRace with optimisation sub-models and runs it. Each split method
 * registers lambdas that call TK1Step1Factory.optimize with a different fixed prefix of template
 * choices, and every lambda shares one StringBuffer with the race, so all sub-models must be added
 * before run() is called. The recursive cut helper builds per-box monomial sequences for partial
 * decompositions.
 */
package de.telnelor.step1.tk1;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

public class TK1Step1MinimizePar {

    /**
     * Entry point of Step1MinimizePar
     * @param args
     */
    public static void main(String[] args) {
        // Timing starts before argument parsing, so the printed duration covers sub-model
        // registration and the whole race.
        long start = System.currentTimeMillis();
        //init of parameters
        int NBROUNDS = Integer.parseInt(args[0]);
        // args[0] and args[1] are required; a missing or non-numeric value throws before anything
        // is printed.
        int OBJBOUND = Integer.parseInt(args[1]);
        int DECOUP = 1;
        if (args.length > 2) {
            DECOUP = Integer.parseInt(args[2]);
        }
        int NBTHREADS = 8;
        if (args.length > 3) {
            NBTHREADS = Integer.parseInt(args[3]);
        }
        // The path depends only on the round count, so runs that differ only in bound or split
        // mode share it.
        String outputFile = "results/step1/TK1/TK1-Step1-Min-r" + NBROUNDS;

        System.out.println("TK1Step1Minimize r=" + args[0] + " with bound = " + args[1]);

        //StringBuffer shared with the solving race for the solutions
        StringBuffer printSol = new StringBuffer();
        //init the solving race, with NBTHREADS
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);

        //we split the search by providing different sub-models
        //first, we set the bound for the objective function to be optimized
        //if OBJBOUND == 0, the bound defaults to 16 * NBROUNDS
        int value;
        if (OBJBOUND == 0) {
            // Example: with 3 rounds the bound becomes 48; any bound of at least 16 lets every
            // case through both split filters, since neither count can exceed 16.
            value = 16 * NBROUNDS;
        } else {
            value = OBJBOUND;
        }
        //second, we provide the actual way to split the search
        //we could choose from two possible ways, or none
        switch (DECOUP) {
            // Any DECOUP value other than 1 or 3 adds no sub-model before run().
            case 1 -> decoupage1(track, printSol, NBROUNDS, value);
            case 3 -> decoupage3(track, printSol, NBROUNDS, value);
        }

        //then we run
        track.run();

        long end = System.currentTimeMillis();
        System.out.println("time for TK1Step1Minimize:" + NBROUNDS + " " + (end - start) + " in milliseconds");

    }

    /** Different split variants */

    /** the easiest split variant to use,
     * simply enumerate the possible templates for different box positions
     * @param track
     * @param printSol
     * @param NBROUNDS the number of rounds
     * @param OBJBOUND the bound of the objective
     */
    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND) {
        // Four nested loops over 0..4 give 5^4 = 625 candidate tuples, one value per box position.
        for (int i0 = 0; i0 < 5; i0++) {
            for (int i1 = 0; i1 < 5; i1++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    for (int i3 = 0; i3 < 5; i3++) {
                        // Only tuples whose sum fits the bound become sub-models; a bound of 3
                        // keeps 35 of the 625, and a bound of 16 or more keeps all of them.
                        if (i0 + i1 + i2 + i3 <= OBJBOUND) {
                            // The loop counters are copied into a fresh array because a lambda can
                            // only capture effectively final locals, and each sub-model needs its
                            // own values.
                            int[] is = new int[]{i0, i1, i2, i3};
                            track.addModel(() -> TK1Step1Factory.optimize(printSol, NBROUNDS, OBJBOUND,
                                    is[0], is[1], is[2], is[3]));
                        }
                    }
                }
            }
        }
    }

    /**
     * extend a list of monomials to be generated as partial decomposition
     * @param all the list to be extended with monomial sequences
     * @param e the current box position
     * @param depth the number of boxes
     */
    private static void cut(List<List<int[]>> all, int e, int depth) {
        // Depth 0 still adds one empty sequence, so callers always get at least one list to
        // extend.
        if (depth == 0) {
            all.add(new ArrayList<>());
            return;
        }
        //skip the case
        all.add(new ArrayList<int[]>() {{
            // Each triple is {box position, kind, constant}: kind 0 skips, 1 fixes a constant, 2
            // marks a decomposable template, and -1 is used when no constant applies.
            add(new int[] {e, 0, -1});
        }});

        //consider all constant templates
        for (int c = 0; c < 16; c++) {
            int finalC = c;
            all.add(new ArrayList<int[]>() {{
                add(new int[] {e, 1, finalC});
            }});
        }
        //consider decomposable templates in which the decomposition
        //is from boxes 0, 1, .., e-1
        List<List<int[]>> lists = new ArrayList<>();
        // The sequences for later boxes get this box's decomposable entry appended, then entries
        // for boxes e-1 down to 0. Example: cut(all, 0, 1) adds the skip list, 16 constant lists
        // and one list [{0,2,-1}], 18 in all; depth d gives 17d+1 lists.
        cut(lists, e + 1, depth - 1);
        for (List<int[]> lst : lists) {
            lst.add(new int[] {e, 2, -1});
            for (int d = e - 1; d >= 0; d--) {
                lst.add(new int[] {d, 2, -1});
            }
            all.add(lst);
        }
    }


    /**
     * split by a given list of box monomials
     * @param track
     * @param printSol
     * @param NBROUNDS
     * @param OBJBOUND
     */
    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND) {
        //generate all possible binary tuples of length 16
        //for the positions of box monomials
        int[][] doms = new int[16][2];
        // Each of the 16 positions ranges over {0,1}.
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[] {0, 1};
        }
        // Accepting every combination yields all 2^16 = 65536 binary tuples.
        Tuples tuples = TuplesFactory.generateTuples(values -> true, true, doms);
        for (int i = 0; i < tuples.nbTuples(); i++) {
            //filter for a given bound of objective function
            int finalI = i;
            // cpt counts the ones in the tuple, that is, the selected box monomials; ones at three
            // positions give 3.
            int cpt = 0;
            for (int j = 0; j < 16; j++) {
                if (tuples.get(finalI)[j] == 1) {
                    cpt++;
                }
            }
            if (cpt <= OBJBOUND) {
                // The tuple is fetched inside the lambda through the captured Tuples object and
                // finalI when the sub-model is built. NBROUNDS >> 1 halves the round count and
                // rounds down, so 7 gives 3.
                track.addModel(() -> TK1Step1Factory.optimize(printSol, NBROUNDS, OBJBOUND,
                        NBROUNDS >> 1, tuples.get(finalI)));
            }
        }
    }



}
