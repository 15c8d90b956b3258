package scheduling;

/** Holds the shared main-thread executor. */
public final class MainThreadHolder {
    public static volatile HandlerScheduler scheduler;
}
