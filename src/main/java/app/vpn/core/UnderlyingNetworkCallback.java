/*
 * Keeps the VPN service's underlying network in step with the system default network. onAvailable
 * pins the new network and, when it replaces a different earlier one, schedules the service's
 * cleanup task. onLost unpins only if the lost network is the one currently recorded.
 */
package app.vpn.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import checks.NullChecks;

import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService;

/** Pins underlying networks when the active network changes. */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
	public UnderlyingNetworkCallback(LanvaFenService service) {
		this.service = service;
	}

	@Override
	public final void onAvailable(Network network) {
		NullChecks.parameterNotNull("network", network);
		LanvaFenService lanvaFenService = this.service;
		VpnActionRunnable cleanupTask = lanvaFenService.cleanupTask;
		Handler handler = lanvaFenService.mainHandler;
		lanvaFenService.setUnderlyingNetworks(new Network[] {network});
		Network previous = lanvaFenService.currentNetwork;
		lanvaFenService.currentNetwork = network;
		// The first network seen, or the same network again, schedules nothing.
		if (previous == null || previous.equals(network)) return;
		// Removing the pending task first means rapid switches lead to one cleanup run, 1500 ms
		// after the last switch.
		handler.removeCallbacks(cleanupTask);
		handler.postDelayed(cleanupTask, 1500L);
	}

	@Override
	public final void onLost(Network network) {
		NullChecks.parameterNotNull("network", network);
		LanvaFenService lanvaFenService = this.service;
		// currentNetwork is left set, so a later, different network still counts as a switch.
		if (network.equals(lanvaFenService.currentNetwork)) {
			lanvaFenService.setUnderlyingNetworks(null);
		}
	}

	public final LanvaFenService service;
}
