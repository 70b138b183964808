/*
 * Reads a round count, a box count, a splitting mode and a thread count from the command line. It
 * then splits the TK3 step-1 enumeration into sub-problems, each a lambda calling
 * TK3Step1Factory.enumerate, and adds them all to one SolvingRace before a single call to run.
 * Every lambda writes through the same StringBuffer, and the output path includes both the round
 * and box counts. Mode 1 fixes four values in 0..4, and mode 3 fixes a 16-entry 0/1 vector, both
 * limited by the box count.
 */
package de.telnelor.step1.tk3;

import de.telnelor.utils.SolvingRace;

import java.util.ArrayList;
import java.util.List;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

/**
 * Principal de enumerate TK3-step1
 */
public class TK3Step1EnumeratePar {
    public static void main(String[] args) {
        final long start = System.currentTimeMillis();
        int NBROUNDS = Integer.parseInt(args[0]);

        // NBBOXES is used as given, so 0 keeps only the all-zero split in both modes.
        int NBBOXES = Integer.parseInt(args[1]);

        int DECOUP = 1;
        if(args.length > 2)
            DECOUP = Integer.parseInt(args[2]);

        int NBTHREADS = 8;
        if(args.length > 3)
            NBTHREADS = Integer.parseInt(args[3]);

        String outputFile = "results/step1/TK3/TK3-Step1-r" + NBROUNDS + "nb" + NBBOXES;
        System.out.println("TK3Step1Enumerate r=" + args[0] + " with nb boxes = " + args[1]);

        final StringBuffer printSol = new StringBuffer();
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);


        /* === startbloc de chaques decoup === */
        switch (DECOUP){
            case 1 :
                decoupage1(track, printSol, NBROUNDS, NBBOXES);
                break;
            case 3 :
                decoupage3(track, printSol, NBROUNDS, NBBOXES);
                break;
        }
        /* === endbloc de chaques decoup === */

        track.run();
        // The measured time covers argument parsing and model registration as well as the run
        // itself.
        final long end = System.currentTimeMillis();
        System.out.println("time for TK3Step1Enumerate:" + NBROUNDS + " " + (end - start) + " in milliseconds");
    }

    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES){
        // Of the 625 combinations, only those whose sum fits NBBOXES are kept: with 2 boxes, 15
        // remain, such as (1,0,1,0), while (2,1,0,0) is dropped.
        for(int i0 = 0; i0 < 5; i0++){
            for(int i1 = 0; i1 < 5; i1++){
                for(int i2 = 0; i2 < 5; i2++){
                    for(int i3 = 0; i3 < 5; i3++){
                        if(i0+i1+i2+i3 <= NBBOXES){
                            // The loop counters are not effectively final, so their values are
                            // copied into an array that the lambda captures.
                            final int[] is = {i0,i1,i2,i3};
                            track.addModel(
                                    () -> TK3Step1Factory.enumerate(printSol, NBROUNDS, NBBOXES, is[0], is[1], is[2], is[3])
                            );
                        }
                    }
                }
            }
        }
    }

    private static void cut(List<List<int[]>> all, int e, int depth){
        if(depth == 0) {
            all.add(new ArrayList<>());
            return;
        }

        all.add(new ArrayList<int[]>(){{
            add(new int[]{e,0,-1});
        }});

        for(int c = 0; c < 16; c++){
            final int finalC = c;
            all.add(new ArrayList<int[]>(){{
                add(new int[]{e,1,finalC});
            }});
        }

        List<List<int[]>> lists = new ArrayList<>();
        cut(lists, e+1, depth-1);

        for(List<int[]> lst : lists){
            lst.add(new int[]{e,2,-1});
            for(int d = e-1; d >= 0; d--){
                lst.add(new int[]{d,2,-1});
            }
            all.add(lst);
        }
    }

    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int NBBOXES){
        int[][] doms = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[]{0,1};
        }

        // The always-true predicate over sixteen {0,1} domains yields all 65536 binary vectors.
        Tuples tuples = TuplesFactory.generateTuples(values -> true,true, doms);

        for (int i = 0; i < tuples.nbTuples(); i++) {
            final int finalI = i;
            int cpt = 0;
            // cpt counts the ones in the vector, and only vectors with at most NBBOXES ones are
            // enumerated: 1 box keeps the zero vector plus 16 single-one vectors.
            for (int j = 0; j < 16; j++) {
                if(tuples.get(finalI)[j] == 1){
                    cpt++;
                }
            }

            if(cpt <= NBBOXES){
                // NBROUNDS >> 1 passes half the rounds rounded down, so 9 rounds passes 4.
                track.addModel(
                        () -> TK3Step1Factory.enumerate(printSol, NBROUNDS, NBBOXES, NBROUNDS >> 1, tuples.get(finalI))
                );
            }
        }
    }
}
