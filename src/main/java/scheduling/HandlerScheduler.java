/*
 * Adapts a Handler to Executor by posting each command to the handler's looper.
 */
package scheduling;

import android.os.Handler;

import java.util.concurrent.Executor;

/** An executor that posts its work to a handler. */
public final class HandlerScheduler implements Executor {
    public final Handler handler;

    public HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post answers false once the looper quits, so throwing keeps the command from vanishing
        // silently.
        if (!handler.post(command)) {
            throw new IllegalStateException(handler + " is shutting down");
        }
    }
}
