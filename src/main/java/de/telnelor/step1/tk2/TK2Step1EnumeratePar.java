/*
 * Parses the round count, a box count, a split mode and a thread count, then registers enumeration
 * sub-models on a SolvingRace and runs it. Each split method hands the race lambdas that call
 * TK2Step1Factory.enumerate with a different fixed prefix, all writing to one shared StringBuffer.
 * The recursive cut helper builds per-box monomial sequences for partial decompositions.
 */
package de.telnelor.step1.tk2;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

public class TK2Step1EnumeratePar {

    /**
     * Entry point of Step1Enumerate
     * @param args
     */
    public static void main(String[] args) {
        // Timing covers registration and the full race, because it starts before parsing and ends
        // after run().
        long start = System.currentTimeMillis();
        //init. parameters
        int NBROUNDS = Integer.parseInt(args[0]);
        // Both leading arguments are mandatory; a missing or non-numeric one throws before any
        // output.
        int NBBOXES = Integer.parseInt(args[1]);
        int DECOUP = 1;
        if (args.length > 2) {
            DECOUP = Integer.parseInt(args[2]);
        }
        int NBTHREADS = 8;
        if (args.length > 3) {
            NBTHREADS = Integer.parseInt(args[3]);
        }
        // The path encodes rounds and box count, for example r5nb3, but not the split mode or
        // thread count.
        String outputFile = "results/step1/TK2/TK2-Step1-r" + NBROUNDS + "nb" + NBBOXES;

        System.out.println("TK2Step1Enumerate r=" + args[0] + " with nb boxes = " + args[1]);

        StringBuffer printSol = new StringBuffer();
        //init the solving race, with NBTHREADS
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);

        //we split the search by providing different sub-models
        //we could choose from two possible ways, or none
        switch (DECOUP) {
            // A DECOUP value outside {1, 3} registers no sub-model.
            case 1 -> decoupage1(track, printSol, NBROUNDS, NBBOXES);
            case 3 -> decoupage3(track, printSol, NBROUNDS, NBBOXES);
        }

        //then we run
        track.run();

        long end = System.currentTimeMillis();
        System.out.println("time for TK2Step1Enumerate:" + NBROUNDS + " " + (end - start) + " in milliseconds");
    }

    /** Different split variants */

    /** the easiest split variant to use,
     * simply enumerate the possible templates for different box positions
     * @param track
     * @param printSol
     * @param NBROUNDS the number of rounds
     * @param NBBOXES the number of boxes
     */
    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES) {
        // The loops enumerate 5^4 = 625 tuples, one value from 0 to 4 per box position.
        for (int i0 = 0; i0 < 5; i0++) {
            for (int i1 = 0; i1 < 5; i1++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    for (int i3 = 0; i3 < 5; i3++) {
                        // A tuple is kept only if its values sum to at most NBBOXES; with 2 boxes
                        // 15 tuples remain, and with 16 or more all 625 remain.
                        if (i0 + i1 + i2 + i3 <= NBBOXES) {
                            // The fresh array gives each lambda its own effectively final copy of
                            // the changing loop counters.
                            int[] is = new int[]{i0, i1, i2, i3};
                            track.addModel(() -> TK2Step1Factory.enumerate(printSol, NBROUNDS, NBBOXES,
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
        // The base case returns one empty sequence so that the caller's appending loop still runs
        // once.
        if (depth == 0) {
            all.add(new ArrayList<>());
            return;
        }
        //skip the case
        all.add(new ArrayList<int[]>() {{
            // Triples read {box position, kind, constant}, with kind 0 meaning skip, 1 constant
            // and 2 decomposable, and -1 when there is no constant.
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
        // Example: cut(all, 0, 2) adds 17 lists for box 0 plus the 18 lists from box 1, each
        // extended with {0,2,-1}, for 35 lists in all, which matches 17d+1.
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
     * @param NBBOXES
     */
    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES) {
        //generate all possible binary tuples of length 16
        //for the positions of box monomials
        int[][] doms = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[] {0, 1};
        }
        // The always-true filter keeps every combination, so all 65536 binary tuples of length 16
        // are produced.
        Tuples tuples = TuplesFactory.generateTuples(values -> true, true, doms);
        for (int i = 0; i < tuples.nbTuples(); i++) {
            //filter for the given number of boxes
            int finalI = i;
            // cpt counts the set positions, that is, the number of boxes this tuple uses.
            int cpt = 0;
            for (int j = 0; j < 16; j++) {
                if (tuples.get(finalI)[j] == 1) {
                    cpt++;
                }
            }
            if (cpt <= NBBOXES) {
                // The Tuples object and finalI are captured, so the row is read only when the race
                // builds the sub-model. NBROUNDS >> 1 is the round count halved and rounded down.
                track.addModel(() -> TK2Step1Factory.enumerate(printSol, NBROUNDS, NBBOXES,
                        NBROUNDS >> 1, tuples.get(finalI)));
            }
        }
    }


}
