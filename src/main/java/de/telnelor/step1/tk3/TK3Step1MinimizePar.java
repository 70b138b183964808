/*
 * Reads a round count, an objective bound, a splitting mode and a thread count from the command
 * line. It then splits the TK3 step-1 minimisation into sub-problems, each a lambda calling
 * TK3Step1Factory.optimize with some values fixed. All lambdas go into one SolvingRace that shares
 * a single StringBuffer and output path, and run is called only after every one has been added.
 * Mode 1 fixes four values in 0..4, and mode 3 fixes a 16-entry 0/1 vector.
 */
package de.telnelor.step1.tk3;

import de.telnelor.utils.SolvingRace;

import org.chocosolver.solver.constraints.extension.Tuples;
import org.chocosolver.solver.constraints.extension.TuplesFactory;

/**
 * Principal de minimize TK3-step1
 */
public class TK3Step1MinimizePar {
    public static void main(String[] args) {
        final long start = System.currentTimeMillis();
        int NBROUNDS = Integer.parseInt(args[0]);

        // args[0] and args[1] are required, so fewer arguments throw before any model is built.
        int OBJBOUND = Integer.parseInt(args[1]);

        int DECOUP = 1;
        if(args.length > 2)
            DECOUP = Integer.parseInt(args[2]);

        int NBTHREADS = 8;
        if(args.length > 3)
            NBTHREADS = Integer.parseInt(args[3]);

        String outputFile = "results/step1/TK3/TK3-Step1-Min-r" + NBROUNDS;
        System.out.println("TK3Step1Minimize r=" + args[0] + " with bound = " + args[1]);

        final StringBuffer printSol = new StringBuffer();
        SolvingRace track = new SolvingRace(NBTHREADS, printSol, outputFile);

        int value;
        // A bound of 0 means no user bound and is replaced by 16 per round, so 5 rounds gives 80.
        if (OBJBOUND == 0) {
            value = 16 * NBROUNDS;
        } else {
            value = OBJBOUND;
        }

        /* === startbloc de chaques decoup === */
        switch (DECOUP){
            case 1 :
                decoupage1(track, printSol, NBROUNDS, value);
                break;
            case 3 :
                decoupage3(track, printSol, NBROUNDS, value);
                break;
        }
        /* === endbloc de chaques decoup === */

        track.run();
        // The measured time covers argument parsing and model registration as well as the run
        // itself.
        final long end = System.currentTimeMillis();
        System.out.println("time for TK3Step1Minimize:" + NBROUNDS + " " + (end - start) + " in milliseconds");
    }

    private static void decoupage1(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND){
        // Generation de tous les choix possibles, de 0 a 4 pour chacune des 4 valeurs
        for(int i0 = 0; i0 < 5; i0++){
            for(int i1 = 0; i1 < 5; i1++){
                for(int i2 = 0; i2 < 5; i2++){
                    for(int i3 = 0; i3 < 5; i3++){
                        if(i0+i1+i2+i3 <= OBJBOUND){
                            // The loop counters are not effectively final, so their values are
                            // copied into an array that the lambda can capture.
                            final int[] is = {i0,i1,i2,i3};
                            track.addModel(
                                    () -> TK3Step1Factory.optimize(printSol, NBROUNDS, OBJBOUND, is[0], is[1], is[2], is[3])
                            );
                        }
                    }
                }
            }
        }
    }

    private static void decoupage3(SolvingRace track, StringBuffer printSol, int NBROUNDS, int OBJBOUND){
        int[][] doms = new int[16][2];
        for (int i = 0; i < 16; i++) {
            doms[i] = new int[]{0,1};
        }

        // The always-true predicate over sixteen {0,1} domains yields all 65536 binary vectors.
        Tuples tuples = TuplesFactory.generateTuples(values -> true,true, doms);

        for (int i = 0; i < tuples.nbTuples(); i++) {
            final int finalI = i;
            int cpt = 0;
            // cpt counts the ones in the vector, and only vectors with at most OBJBOUND ones are
            // solved: bound 2 keeps 1 + 16 + 120 = 137 of them.
            for (int j = 0; j < 16; j++) {
                if(tuples.get(finalI)[j] == 1){
                    cpt++;
                }
            }

            if(cpt <= OBJBOUND){
                // NBROUNDS >> 1 passes half the rounds rounded down, so 7 rounds passes 3.
                track.addModel(
                        () -> TK3Step1Factory.optimize(printSol, NBROUNDS, OBJBOUND, NBROUNDS >> 1, tuples.get(finalI))
                );
            }
        }
    }
}
