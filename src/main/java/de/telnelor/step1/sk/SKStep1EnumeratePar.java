/*
 * Command-line entry point that splits a step-one enumeration into many Choco models, hands them
 * to a SolvingRace and then runs it. The arguments are round count, number of active boxes, an
 * optional split mode (default 1) and an optional thread count (default 8); the output path is
 * built from the first two. Mode 1 splits on the per-column counts of the middle round and mode 3
 * on its full cell pattern. Any other mode adds no models. Every model writes to one shared
 * StringBuffer.
 */
package de.telnelor.step1.sk;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

public class SKStep1EnumeratePar {

    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        int nbRounds = Integer.parseInt(args[0]);
        int nbBoxes = Integer.parseInt(args[1]);

        int decoup = 1;
        if (args.length > 2) decoup = Integer.parseInt(args[2]);

        int nbThreads = 8;
        if (args.length > 3) nbThreads = Integer.parseInt(args[3]);
        String outputFile = "results/step1/SK/SK-Step1-r" + nbRounds + "nb" + nbBoxes;
        System.out.println("SKStep1Enumerate r=" + args[0] + " with nb boxes = " + args[1]);
        StringBuffer printSol = new StringBuffer();
        SolvingRace track = new SolvingRace(nbThreads, printSol, outputFile);
        switch (decoup) {
            case 1:
                decoupage1(track, printSol, nbRounds, nbBoxes);
                break;
            case 3:
                decoupage3(track, printSol, nbRounds, nbBoxes);
                break;
        }
        track.run();
        long end = System.currentTimeMillis();
        System.out.println("time for SKStep1Enumerate:" + nbRounds + " " + (end - start) + " in milliseconds");

    }

    /**
     * Tries every count from 0 to 4 for each of the four middle-round columns (5^4 = 625
     * combinations) and keeps those whose total is at most nbBoxes. With nbBoxes=1 that keeps
     * five: all zeros, plus each single column set to 1.
     */
    private static void decoupage1(SolvingRace track, StringBuffer printSol, int nbRounds, int nbBoxes) {

        for (int i0 = 0; i0 < 5; i0++) {
            for (int i1 = 0; i1 < 5; i1++) {
                for (int i2 = 0; i2 < 5; i2++) {
                    for (int i3 = 0; i3 < 5; i3++) {
                        if (i0 + i1 + i2 + i3 <= nbBoxes) {
                            // The loop counters change, so the lambda cannot capture them. Their
                            // current values are copied into a fresh array that each lambda keeps.
                            int[] is = {i0, i1, i2, i3};
                            track.addModel(() -> SKStep1Factory.enumerate(printSol, nbRounds, nbBoxes, is[0], is[1], is[2], is[3]));
                        }
                    }
                }
            }
        }
    }

    private static void cut(List<List<int[]>> all, int e, int depth) {
        if (depth == 0) {
            all.add(new ArrayList<>());
            return;
        }
        all.add(new ArrayList<int[]>() {{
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

    /**
     * Generates all 2^16 = 65536 assignments of the 16 middle-round cells through an always-true
     * filter and keeps those with at most nbBoxes ones. Each kept tuple fully fixes round
     * nbRounds>>1, with entry i placed at row i/4, column i%4.
     */
    private static void decoupage3(SolvingRace track, StringBuffer printSol, int nbRounds, int nbBoxes) {
        int[][] doms = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[]{0, 1};
        }
        Tuples tuples = TuplesFactory.generateTuples(values -> true, true, doms);
        for (int i = 0; i < tuples.nbTuples(); i++) {
            // Copied so each lambda captures a fixed tuple index; the tuple itself is read from
            // the shared Tuples object when the lambda runs.
            int finalI = i;
            int cpt = 0;
            for (int j = 0; j < 16; j++) {
                if (tuples.get(finalI)[j] == 1) {
                    cpt++;
                }
            }
            if (cpt <= nbBoxes) {
                track.addModel(() -> SKStep1Factory.enumerate(printSol, nbRounds, nbBoxes, nbRounds >> 1, tuples.get(finalI)));
            }
        }
    }
}
