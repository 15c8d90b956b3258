package app.vpn.core;

import kotlin.jvm.functions.Function0;

import libv2ray.Libv2ray;

import vpn.config.VpnConfigManager;

/** Creates the process's Xray CoreController, with a VpnConfigManager for its status callbacks. */
public final class CoreSupplier implements Function0 {
	public CoreSupplier(int kind) {
		this.kind = kind;
	}

	@Override
	public final Object invoke() {
		return Libv2ray.newCoreController(new VpnConfigManager(this.kind));
	}

	public final int kind;
}
