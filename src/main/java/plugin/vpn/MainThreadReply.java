/*
 * Invokes the task on whatever thread runs it, then posts the value or a failure to the activity's
 * UI thread, where Flutter expects method-channel results to be answered.
 */
package plugin.vpn;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/** Runs a task off the main thread and answers its result on the main thread. */
public final class MainThreadReply implements Runnable {
    public final Function0 task;
    public final VpnMethodHandler handler;
    public final MethodChannel.Result result;

    public MainThreadReply(Function0 task, VpnMethodHandler handler, MethodChannel.Result result) {
        this.task = task;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        // Catching Throwable turns even an Error into an "error" reply instead of leaving the Dart
        // call unanswered.
        try {
            Object value = task.invoke();
            handler.activity.runOnUiThread(() -> result.success(value));
        } catch (Throwable t) {
            // A null message falls back to the class's simple name, for example
            // "IllegalStateException".
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            handler.activity.runOnUiThread(() -> result.error("error", message, null));
        }
    }
}
