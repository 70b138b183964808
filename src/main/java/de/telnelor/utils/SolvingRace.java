/*
 * Solves a batch of Choco models on a fixed pool of threads and writes what their solution
 * printers collected to one file. The starts add one supplier per sub-case, so a model is built
 * only when a thread takes it. Each factory registers its printer as the model's hook "PRINTER";
 * the race plugs that hook into the model's solver and calls solve() until it returns false, so an
 * enumerate model reports every solution and an optimize model every improving objective. All
 * printers write into the one shared buffer, which is written to outputFile once every model is
 * done.
 */
package de.telnelor.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.chocosolver.solver.Model;
import org.chocosolver.solver.Solver;
import org.chocosolver.solver.search.loop.monitors.IMonitorSolution;

public class SolvingRace {

    private final int nbThreads;
    private final StringBuffer buffer;
    private final String outputFile;
    private final List<Supplier<Model>> models = new ArrayList<>();

    /**
     * buffer is the one the factories' printers append to; outputFile is a path such as
     * results/step1/SK/SK-Step1-r3nb5, whose missing folders are made when it is written.
     */
    public SolvingRace(int nbThreads, StringBuffer buffer, String outputFile) {
        this.nbThreads = nbThreads;
        this.buffer = buffer;
        this.outputFile = outputFile;
    }

    /**
     * Keeps the supplier; the model is built only when its turn comes in run().
     */
    public void addModel(Supplier<Model> model) {
        models.add(model);
    }

    /**
     * Solves every added model on nbThreads threads and waits for all of them, then writes the
     * whole buffer to outputFile. The pool is shut down before returning, so no thread is left
     * running.
     */
    public void run() {
        ExecutorService pool = Executors.newFixedThreadPool(nbThreads);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Supplier<Model> model : models) {
                futures.add(pool.submit(() -> solve(model.get())));
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            pool.shutdownNow();
        }
        try {
            Path path = Path.of(outputFile);
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, buffer.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Plugs the model's printer into its solver, holding the buffer while it writes so that one
     * solution's lines stay together, and solves until no further solution is found.
     */
    private void solve(Model m) {
        Solver solver = m.getSolver();
        // The factories branch on DX only; completing the strategy instantiates the tweakey and
        // DY cells too, which their printers and solution nogoods read.
        solver.makeCompleteStrategy(true);
        IMonitorSolution printer = (IMonitorSolution) m.getHook("PRINTER");
        if (printer != null) {
            solver.plugMonitor((IMonitorSolution) () -> {
                synchronized (buffer) {
                    printer.onSolution();
                }
            });
        }
        while (solver.solve()) {
            // each call finds the next solution, or under an objective the next improving one
        }
    }
}
