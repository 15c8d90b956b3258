package scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared executor that runs background work one task at a time, in order. */
public final class BackgroundExecutor implements Executor {
    public static volatile BackgroundExecutor instance;

    public final int kind;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public BackgroundExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        thread.execute(command);
    }
}
