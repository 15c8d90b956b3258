package scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/** The shared executor for short tasks, on the common fork-join pool. */
public final class LightweightPool implements Executor {
    public static volatile LightweightPool instance;

    @Override
    public void execute(Runnable command) {
        ForkJoinPool.commonPool().execute(command);
    }
}
