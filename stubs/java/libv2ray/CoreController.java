// Stand-in for the Xray core library's CoreController (the native libv2ray core is not available
// here). It moves no traffic: startLoop refuses a config that is not JSON and otherwise counts as
// running on the given tun descriptor, reporting to its callback as the core does.
package libv2ray;

import org.json.JSONException;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler callback;
    private volatile boolean running;

    CoreController(CoreCallbackHandler callback) {
        this.callback = callback;
    }

    public void startLoop(String config, int tunFd) {
        try {
            new JSONObject(config);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid config: " + e.getMessage(), e);
        }
        running = true;
        callback.startup();
        callback.onEmitStatus(0, "started on fd " + tunFd);
    }

    public void stopLoop() {
        running = false;
        callback.shutdown();
        callback.onEmitStatus(0, "stopped");
    }

    public boolean getIsRunning() {
        return running;
    }

    /** No traffic passes through this stand-in, so every counter reads 0. */
    public long queryStats(String tag, String direct) {
        return 0L;
    }
}
