/*
 * Runs one VPN service action chosen by an index, so a single Runnable type can be posted to
 * handlers or executors. Most actions delegate to a service method. Action 2 rebuilds the tunnel
 * within the run when the app filter no longer matches the open tunnel. It restarts the Xray core
 * on a new descriptor and updates the shared VPN status.
 */
package app.vpn.core;

import android.app.Service;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import objects.ObjectEquality;

import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService;

import vpn.config.VpnConfigManager;

/** VPN service actions selected by index. */
public final class VpnActionRunnable implements Runnable {
	/**
	 * Actions: 0 queues action 6 on the service executor. 1 and 5 disconnect(false). 2 reapplies
	 * the app filter. 3 is reloadTunnel(false). 4 connects. 6 is reloadTunnel(true). Any other
	 * value stops the foreground service and then the service itself.
	 */
	public VpnActionRunnable(LanvaFenService service, int action) {
		this.action = action;
		this.service = service;
	}

	@Override
	public final void run() {
		switch (this.action) {
			case 0:
				LanvaFenService lanvaFenService0 = this.service;
				// The reload runs on the service executor instead of on the thread that ran this
				// task.
				lanvaFenService0.executor.execute(new VpnActionRunnable(lanvaFenService0, 6));
				return;
			case 1:
				LanvaFenService lanvaFenService = this.service;
				lanvaFenService.disconnect(false);
				return;
			case 2:
				LanvaFenService lanvaFenService2 = this.service;
				// Nothing to reapply unless a tunnel exists or a connection is in progress.
				if (lanvaFenService2.tunDescriptor == null) {
					if (!ObjectEquality.equal(VpnState.state, "connected") && !ObjectEquality.equal(VpnState.state, "connecting")) {
						return;
					}
				}
				String scope = lanvaFenService2.describeAppFilter();
				// The tunnel signature starts with the filter description and a pipe. If it still
				// starts with the current description, the open tunnel already uses this filter
				// and the rebuild is skipped.
				if (lanvaFenService2.tunDescriptor == null || !lanvaFenService2.tunSignature.startsWith(scope + "|")) {
					try {
						File file = VpnConfigManager.getActiveConfigFile(lanvaFenService2);
						// With no active config file, nothing is rebuilt and no status changes.
						if (!file.exists()) {
							file = null;
						}
						if (file != null) {
							String config = FilesKt.readText(file, Charsets.UTF_8);
							XrayCore xrayCore = XrayCore.INSTANCE;
							XrayCore.initCore(lanvaFenService2);
							// The core is stopped and the old tunnel closed before a new tunnel is
							// opened. The new descriptor is stored before its fd starts the core.
							xrayCore.stop();
							lanvaFenService2.closeTunnel();
							xrayCore.restart((lanvaFenService2.tunDescriptor = lanvaFenService2.openTunnel()).getFd(), config);
							// The default network callback is registered once per service and
							// reused by later rebuilds.
							if (lanvaFenService2.networkCallback == null) {
								ConnectivityManager connectivityManager = lanvaFenService2.getSystemService(ConnectivityManager.class);
								if (connectivityManager != null) {
									UnderlyingNetworkCallback callback = new UnderlyingNetworkCallback(lanvaFenService2);
									connectivityManager.registerDefaultNetworkCallback(callback);
									lanvaFenService2.networkCallback = callback;
								}
							}
							lanvaFenService2.updateNotification();
							// Mask 12 has bit 4 set, so the message is dropped. The error path
							// below uses 8, which keeps it.
							VpnState.setState(12, "connected", lanvaFenService2.profileTitle, null);
							Handler serviceHandler = lanvaFenService2.mainHandler;
							Runnable monitorTask = lanvaFenService2.statusTicker;
							// Removing before posting keeps one ticker queued, and it runs at once
							// with lastUpdate reset to 0.
							serviceHandler.removeCallbacks(monitorTask);
							lanvaFenService2.lastUpdate = 0L;
							serviceHandler.post(monitorTask);
							Log.i("AcmeTunnel", "scope reapplied: " + scope);
						}
					} catch (Throwable e) {
						Log.e("AcmeTunnel", "reapply scope failed", e);
						String title = lanvaFenService2.profileTitle;
						String message = e.getMessage();
						// An exception without a message reports its simple class name, so the
						// error text is never null.
						VpnState.setState(8, "error", title, message == null ? e.getClass().getSimpleName() : message);
					}
				}
				return;
			case 3:
				LanvaFenService lanvaFenService3 = this.service;
				lanvaFenService3.reloadTunnel(false);
				return;
			case 4:
				LanvaFenService lanvaFenService4 = this.service;
				lanvaFenService4.connect();
				return;
			case 5:
				LanvaFenService lanvaFenService5 = this.service;
				lanvaFenService5.disconnect(false);
				return;
			case 6:
				LanvaFenService lanvaFenService6 = this.service;
				lanvaFenService6.reloadTunnel(true);
				return;
			default:
				Service service = this.service;
				service.stopForeground(1);
				service.stopSelf();
				return;
		}
	}

	public final int action;
	public final LanvaFenService service;
}
