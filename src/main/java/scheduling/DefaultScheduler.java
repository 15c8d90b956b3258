/*
 * Runs submitted work on a fixed thread pool; the volatile instance field lets a published
 * executor be seen from any thread.
 */
package scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared executor for general background work, sized to the processors. */
public final class DefaultScheduler implements Executor {
    public static volatile DefaultScheduler instance;

    public final int kind;
    /**
     * At least two threads: one processor gives 2, eight processors give 8.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));

    public DefaultScheduler(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }
}
