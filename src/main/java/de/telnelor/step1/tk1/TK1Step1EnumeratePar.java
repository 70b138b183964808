/*
 * Enumerates TK1 step 1 solutions in parallel where the DX cells over all rounds hold exactly
 * NBBOXES ones, for the round count given on the command line. main splits the search into
 * TK1Step1Factory.enumerate models. Each is handed as a supplier to a SolvingRace that holds the
 * shared StringBuffer and output path, and run() is called once all are added. Split mode 1 fixes
 * the column sums of the middle round's DX and mode 3 its full 16-cell pattern. Sub-cases needing
 * more than NBBOXES ones are skipped.
 */
package de.telnelor.step1.tk1;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

public class TK1Step1EnumeratePar {
    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        int NBROUNDS = Integer.parseInt(args[0]);
        int NBBOXES = Integer.parseInt(args[1]);
        int DECOUP = 1;
        if (args.length > 2)
            DECOUP = Integer.parseInt(args[2]);
        int NBTHREADS = 8;
        if (args.length > 3)
            NBTHREADS = Integer.parseInt(args[3]);
        // For example, 5 rounds and 6 boxes write to results/step1/TK1/TK1-Step1-r5nb6.
        String outputFile = "results/step1/TK1/TK1-Step1-r" + NBROUNDS
                + "nb" + NBBOXES;
        System.out.println("TKStep1Enumerate r=" + args[0] + " with nb boxes = " + args[1]);

        StringBuffer printSol = new StringBuffer();
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);
        // Any other mode adds no model before run().
        switch (DECOUP) {
            case 1:
                // Configuration spécifique
                decoupage1(track, printSol, NBROUNDS, NBBOXES);
                break;
            case 3:
                decoupage3(track, printSol, NBROUNDS, NBBOXES);
                break;
        }
        track.run();
        long end = System.currentTimeMillis();
        System.out.println("time for TK1Step1Enumerate:" + NBROUNDS + " " + (end - start) + " in milliseconds");
    }

    /**
     * Each column of a 4x4 state has four cells, hence 0..4 per sum. Those ones count toward the
     * NBSB total that enumerate fixes, so a tuple above NBBOXES cannot be met. NBBOXES 1 keeps 5
     * tuples: all zero and the four with a single 1.
     */
    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES) {
        // Configuration spécifique
        for (int i0 = 0; i0 < 5; i0++)
            for (int i1 = 0; i1 < 5; i1++)
                for (int i2 = 0; i2 < 5; i2++)
                    for (int i3 = 0; i3 < 5; i3++){
                        if (i0 + i1 + i2 + i3 <= NBBOXES) {
                            // A fresh array per tuple lets each supplier keep its own values while
                            // the loop counters move on.
                            int[] is = new int[]{i0, i1, i2, i3};
                            track.addModel(() -> TK1Step1Factory.enumerate(printSol,
                                    NBROUNDS, NBBOXES, is[0], is[1], is[2], is[3]));
                        }
                    }
    }

    /**
     * Returns the same list shapes as the SK split: 17 one-triple lists per level plus the deeper
     * lists extended with index-2 triples back to 0; depth 1 gives 18.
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

    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES) {
        int doms[][] = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[]{0, 1};
        }
        // All 65536 0/1 patterns are listed; each with at most NBBOXES ones fixes DX of round
        // NBROUNDS>>1, entry i at row i/4, column i%4.
        Tuples tuples = TuplesFactory.generateTuples(values -> true, true, doms);
        int cpt = 0;
        for (int i = 0; i < tuples.nbTuples(); i++) {
            int finalI = i;
            for (int j = 0; j < 16; j++) {
                if (tuples.get(finalI)[j] == 1)
                    cpt++;
            }
            if (cpt <= NBBOXES) {
                track.addModel(() -> TK1Step1Factory.enumerate(printSol, NBROUNDS, NBBOXES,
                        NBROUNDS >> 1, tuples.get(finalI)));
            }
            cpt = 0;
        }
    }
}
