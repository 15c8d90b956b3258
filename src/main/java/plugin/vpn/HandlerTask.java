package plugin.vpn;

import app.vpn.core.VpnState;

import io.flutter.plugin.common.EventChannel;

/** Posted on the main thread by VpnState: hands a status snapshot to every listener. */
public final class HandlerTask implements Runnable {
    public final Object status;

    public HandlerTask(Object status) {
        this.status = status;
    }

    @Override
    public void run() {
        for (Object listener : VpnState.listeners) {
            ((EventChannel.EventSink) listener).success(status);
        }
    }
}
