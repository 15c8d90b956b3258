package app.vpn.core;

import android.os.Handler;
import android.os.Looper;

import i3.v_2;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import plugin.vpn.HandlerTask;

/** Holds the VPN status and posts status snapshots on the main thread. */
public final class VpnState {

	/**
	 * newTitle must be non-null. State and title are stored before posting, so the posted snapshot
	 * carries the new values.
	 */
	public static void setState(int i, String newState, String newTitle, String message) {
		// Bit 4 of the mask drops the message.
		if ((i & 4) != 0) {
			message = null;
		}
		v3.g_2.e("newTitle", newTitle);
		state = newState;
		title = newTitle;
		postEvent(null, v_2.e(new h3.f("message", message)));
	}

	public static Map currentStatus() {
		return v_2.e(new h3.f("state", state), new h3.f("title", title));
	}

	public static void postEvent(String event, Map map) {
		// The snapshot is built on the caller's thread. The post delivers it on the main looper.
		Map status = v_2.f(v_2.f(currentStatus(), map), v_2.d(new h3.f("event", event)));
		mainHandler.post(new HandlerTask(9, status));
	}

	public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	public static final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
	/**
	 * Volatile so that status reads from any thread see the latest write.
	 */
	public static volatile String state = "disconnected";
	public static volatile String title = "";
}
