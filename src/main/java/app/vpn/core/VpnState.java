/*
 * Shared static VPN status: the current state and profile title, readable from any thread, plus a
 * main-thread handler that delivers status snapshots. setState changes the fields first and then
 * posts, so each snapshot carries the new values.
 */
package app.vpn.core;

import android.os.Handler;
import android.os.Looper;

import checks.NullChecks;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import plugin.vpn.HandlerTask;

/** Holds the VPN status and posts status snapshots on the main thread. */
public final class VpnState {

	public static void setState(int i, String newState, String newTitle, String message) {
		// Bit 4 of the mask drops the message.
		if ((i & 4) != 0) {
			message = null;
		}
		NullChecks.parameterNotNull("newTitle", newTitle);
		state = newState;
		title = newTitle;
		postEvent(null, MapsKt.mapOf(new Pair("message", message)));
	}

	public static Map currentStatus() {
		return MapsKt.mapOf(new Pair("state", state), new Pair("title", title));
	}

	public static void postEvent(String event, Map map) {
		// Later maps win on key clashes, so the extra map can override state or title. event
		// always ends up set, possibly to null.
		Map status = MapsKt.plus(MapsKt.plus(currentStatus(), map), MapsKt.mapOf(new Pair("event", event)));
		mainHandler.post(new HandlerTask(status));
	}

	public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	/**
	 * Posting here delivers each snapshot on the main thread, whatever thread called setState or
	 * postEvent.
	 */
	public static final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
	public static volatile String state = "disconnected";
	public static volatile String title = "";
}
