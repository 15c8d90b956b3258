package app.vpn.core;

import android.os.SystemClock;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import libv2ray.CoreController;

import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService;

/**
 * The service's traffic ticker on its main handler. While the core runs, it publishes the up and
 * down byte counts as a "traffic" event at most once a second and runs again 1000 ms later.
 */
public final class StatusTickerTask implements Runnable {
    public final LanvaFenService service;

    public StatusTickerTask(LanvaFenService service) {
        this.service = service;
    }

    @Override
    public void run() {
        CoreController core = XrayCore.getCore();
        if (!core.getIsRunning()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (service.lastUpdate == 0L || now - service.lastUpdate >= 1000L) {
            service.lastUpdate = now;
            long up = core.queryStats("proxy", "uplink");
            long down = core.queryStats("proxy", "downlink");
            VpnState.postEvent("traffic", MapsKt.mapOf(new Pair("up", up), new Pair("down", down)));
        }
        service.mainHandler.postDelayed(this, 1000L);
    }
}
