/*
 * Builds a set of SK step 1 minimization models and runs them in parallel, reading the round
 * count, an objective bound, a split mode and a thread count from the command line. main picks a
 * split, which adds one SKStep1Factory.optimize supplier per sub-case to a SolvingRace, and only
 * then calls run(). Split mode 1 enumerates four counts in 0..4 and mode 3 every 0/1 pattern of 16
 * cells. Both skip sub-cases whose total already exceeds the bound, and every model writes to the
 * one StringBuffer the race also holds.
 */
package de.telnelor.step1.sk;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

public class SKStep1MinimizePar {
    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        // The first two arguments are required; a missing or non-numeric one throws before any
        // model exists.
        int NBROUNDS = Integer.parseInt(args[0]);
        int OBJBOUND = Integer.parseInt(args[1]);
        int DECOUP = 1;
        if (args.length > 2)
            DECOUP = Integer.parseInt(args[2]);
        int NBTHREADS = 8;
        if (args.length > 3)
            NBTHREADS = Integer.parseInt(args[3]);

        String outputFile = "results/step1/SK/SK-Step1-Min-r" + NBROUNDS;
        System.out.println("SKStep1Minimize r=" + args[0] + " with bound = " + args[1]);

        StringBuffer printSol = new StringBuffer();
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);

        // A bound of 0 becomes 16 per round, so 5 rounds give 80; this value both filters the
        // sub-cases and is passed to each model.
        int value = (OBJBOUND == 0) ? 16 * NBROUNDS : OBJBOUND;
        // Modes other than 1 and 3 add no supplier before run() is called.
        switch (DECOUP) {
            case 1:
                decoupage1(track, printSol, NBROUNDS, value);
                break;
            case 3:
                decoupage3(track, printSol, NBROUNDS, value);
                break;
        }

        track.run();
        long end = System.currentTimeMillis();
        System.out.println("time for SKStep1Minimize:" + NBROUNDS + " " + (end - start) + " in milliseconds");
    }

    /**
     * Of the 625 tuples with entries 0..4, only those summing to at most the bound become models;
     * a bound of 2 keeps 15: the zero tuple, four with one 1, four with one 2 and six with two 1s.
     */
    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND) {
        // Configuration spécifique
        for (int i0 = 0; i0 < 5; i0++)
            for (int i1 = 0; i1 < 5; i1++)
                for (int i2 = 0; i2 < 5; i2++)
                    for (int i3 = 0; i3 < 5; i3++) {
                        if (i0 + i1 + i2 + i3 <= OBJBOUND) {
                            // A new array per tuple is needed because the loop counters change and
                            // cannot be captured by the lambda.
                            int[] is = new int[]{i0, i1, i2, i3};
                            track.addModel(() -> SKStep1Factory.optimize(printSol, NBROUNDS, OBJBOUND, is[0], is[1],
                                    is[2], is[3]));
                        }
                    }
    }

    /**
     * Depth 0 adds one empty list; otherwise 17 one-triple lists for e (middle 0, or middle 1 with
     * c from 0 to 15), then every list of the next level extended by {e,2,-1} and {d,2,-1} for d
     * from e-1 down to 0, so depth 1 yields 18 lists and depth 2 yields 35.
     */
    private static void cut(List<List<int[]>> all, int e, int depth) {
        if (depth == 0) {
            all.add(new ArrayList());
            return;
        }
        all.add(new ArrayList<int[]>()
        {{
            add(new int[]{e, 0, -1});
        }});
        for (int c = 0; c < 16; c++) {
            int finalC = c;
            all.add(new ArrayList<int[]>() {{
                add(new int[]{e, 1, finalC});
            }});
        }
        List<List<int[]>> lists = new ArrayList<>();
        cut(lists, e + 1, depth - 1);
        for (List<int[]> lst : lists) {
            lst.add(new int[]{e, 2, -1});
            for (int d = e - 1; d >= 0; d--) {
                lst.add(new int[]{d, 2, -1});
            }
            all.add(lst);
        }
    }

    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND) {
        int doms[][] = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[]{0, 1};
        }
        // Domain {0,1} on 16 positions with an always-true filter lists all 65536 patterns; each
        // with at most the bound ones is passed with round NBROUNDS>>1.
        Tuples tuples = TuplesFactory.generateTuples(values -> true, true, doms);
        int cpt = 0;
        for (int i = 0; i < tuples.nbTuples(); i++) {
            int finalI = i;
            for (int j = 0; j < 16; j++) {
                if (tuples.get(finalI)[j] == 1)
                    cpt++;
            }
            if (cpt <= OBJBOUND) {
                track.addModel(() -> SKStep1Factory.optimize(printSol, NBROUNDS, OBJBOUND, NBROUNDS >> 1,
                        tuples.get(finalI)));
            }
            cpt = 0;
        }
    }
}
