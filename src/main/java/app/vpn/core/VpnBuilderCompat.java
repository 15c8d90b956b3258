package app.vpn.core;

import android.net.VpnService;

public abstract class VpnBuilderCompat {
    /** API 29+: the VPN network is not metered. */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
