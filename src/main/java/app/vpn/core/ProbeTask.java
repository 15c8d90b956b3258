/*
 * Runs one of two deferred jobs, chosen by the mode given with three untyped arguments whose types
 * depend on that mode. Mode 0 takes a handler, an Xray JSON config and a probe URL. It pins each
 * eligible outbound to the best network interface and returns the measured outbound delay as a
 * Long. Any other mode builds a call on its second argument from the first and third.
 */
package app.vpn.core;

import plugin.vpn.VpnMethodHandler;

import app.util.NetworkInfoUtils;

import K.F0_2;
import K.G0_2;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import kotlin.jvm.functions.Function0;

import libv2ray.Libv2ray;

import objects.ObjectEquality;

import org.json.JSONArray;
import org.json.JSONObject;

import checks.NullChecks;

import p.I_2;
import p.z_2;

import text.StringChecks;

import u.i_2;

/** Deferred tasks selected by mode; mode 0 measures outbound delay bound to the best network interface. */
public final class ProbeTask implements Function0 {
	public ProbeTask(Object firstArg, Object secondArg, Object thirdArg, int mode) {
		this.mode = mode;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
		this.thirdArg = thirdArg;
	}

	@Override
	public final Object invoke() {
		i_2 target;
		G0_2 settings = null;
		Object thirdArg = this.thirdArg;
		Object secondArg = this.secondArg;
		Object firstArg = this.firstArg;
		switch (this.mode) {
		case 0:
			VpnMethodHandler vpnMethodHandler = (VpnMethodHandler) firstArg;
			String configJson = (String) secondArg;
			String probeUrl = (String) thirdArg;
			Activity context = vpnMethodHandler.activity;
			XrayCore.initCore(context);
			String bestInterfaceName = context != null ? NetworkInfoUtils.findBestInterfaceName(context) : null;
			// Stays -1 when measurement throws, so callers see -1 as failure.
			long outboundDelay = -1;
			// Without a usable interface name, the config is probed unchanged.
			if (bestInterfaceName != null && !StringChecks.isBlank(bestInterfaceName)) {
				try {
					JSONObject root = new JSONObject(configJson);
					JSONArray outbounds = root.optJSONArray("outbounds");
					if (outbounds != null) {
						int length = outbounds.length();
						for (int index = 0; index < length; index++) {
							JSONObject outbound = outbounds.optJSONObject(index);
							if (outbound != null) {
								String protocol = outbound.optString("protocol");
								// blackhole and dns outbounds never get an interface. Every other
								// protocol does, unless it chains through another outbound.
								if (!ObjectEquality.equal(protocol, "blackhole") && !ObjectEquality.equal(protocol, "dns")) {
									JSONObject streamSettings = outbound.optJSONObject("streamSettings");
									// Missing streamSettings and sockopt objects are created even
									// when no interface is set afterwards, so the patched config
									// can gain empty objects.
									if (streamSettings == null) {
										JSONObject created = new JSONObject();
										outbound.put("streamSettings", created);
										streamSettings = created;
									}
									JSONObject sockopt = streamSettings.optJSONObject("sockopt");
									if (sockopt == null) {
										sockopt = new JSONObject();
										streamSettings.put("sockopt", sockopt);
									}
									String dialerProxy = sockopt.optString("dialerProxy");
									NullChecks.expressionNotNull("optString(...)", dialerProxy);
									// A non-blank dialerProxy or a proxySettings key skips the
									// interface. With neither present, sockopt gets interface set
									// to the name found above.
									if (StringChecks.isBlank(dialerProxy) && !outbound.has("proxySettings")) {
										sockopt.put("interface", bestInterfaceName);
									}
								}
							}
						}
						// configJson is replaced only after the whole loop, so a JSON error
						// partway through leaves the original text in use.
						String patched = root.toString();
						NullChecks.notNull(patched);
						configJson = patched;
					}
				} catch (Exception unused) {
					// Probe with the unmodified config.
				}
			}
			try {
				outboundDelay = Libv2ray.measureOutboundDelay(configJson, probeUrl);
			} catch (Exception e) {
				Log.w("AcmeXray", "probe: " + e.getMessage());
			}
			return outboundDelay;
		default:
			I_2 owner = (I_2) firstArg;
			target = (i_2) secondArg;
			z_2 request = (z_2) thirdArg;
			// When the check on the owner fails, selected stays null and operating mode 0 is used.
			G0_2 selected = ((F0_2) owner.e.getValue()).c() ? (G0_2) owner.f.getValue() : settings;
			int operatingMode;
			if (selected != null) {
				// A selection carrying mode 1 or 0 keeps it. Other values reach the call
				// unchanged.
				operatingMode = selected.h;
				if (operatingMode == 1) {
					operatingMode = 1;
				} else if (operatingMode != 0) {
					if (operatingMode == 0 || operatingMode == 1) {
						Log.e("CXCP", "Custom operating mode " + operatingMode + " conflicts with standard modes");
						throw new IllegalArgumentException("kotlin.Unit");
					}
				} else {
					operatingMode = 0;
				}
			} else {
				operatingMode = 0;
			}
			return target.a(operatingMode, selected, false, request, null, (Map) owner.c.getValue(), (Map) owner.d.getValue());
		}
	}

	public final int mode;
	public final Object firstArg;
	public final Object secondArg;
	public final Object thirdArg;
}
