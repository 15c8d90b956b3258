package app.vpn.core;

import B3.o_2;

import android.content.Context;
import android.util.Log;

import go.Seq;

import h3.j_2;

import java.util.concurrent.atomic.AtomicBoolean;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

/** Process-wide Xray (libv2ray) access. */
public final class XrayCore {

	public static CoreController getCore() {
		Object value = core.getValue();
		v3.g_2.d("getValue(...)", value);
		return (CoreController) value;
	}

	/**
	 * Initialises the core environment once per process. The flag is reset on failure so a later
	 * call retries. A missing native library surfaces as IllegalStateException with a message for
	 * the user.
	 */
	public static void initCore(Context context) {
		v3.g_2.e("context", context);
		AtomicBoolean atomicBoolean = initialized;
		if (atomicBoolean.compareAndSet(false, true)) {
			try {
				Seq.setContext(context.getApplicationContext());
				Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");
			} catch (UnsatisfiedLinkError e) {
				atomicBoolean.set(false);
				Log.e("AcmeXray", "native lib load failed (неверная ABI APK?)", e);
				throw new IllegalStateException(
						"Не удалось загрузить ядро VPN. Установите APK под ваш процессор "
								+ "(arm64 или armeabi).",
						e);
			} catch (Throwable th) {
				atomicBoolean.set(false);
				throw th;
			}
		}
	}

	/**
	 * Sums byte counts per direction: group 1 is the direction and group 2 is the count. Any
	 * direction other than "uplink" counts as downlink, and an unparseable count adds 0. Example:
	 * uplink 100 and 50 plus one downlink 20 give (150, 20). Null or empty input gives (0, 0).
	 */
	public static h3.f parseTraffic(String stats) {
		if (stats == null || o_2.e(stats)) {
			return new h3.f(0L, 0L);
		}
		B3.g_2 regex = new B3.g_2(B3.h_2.IGNORE_CASE);
		if (stats.length() < 0) {
			throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + stats.length());
		}
		B3.e_2 matches = new B3.e_2(0, regex, stats);
		A3.e_2 sequence = new A3.e_2(matches);
		A3.d_2 iterator = new A3.d_2(sequence);
		long uplink = 0;
		long downlink = 0;
		while (iterator.hasNext()) {
			B3.d_2 match = (B3.d_2) iterator.next();
			if (match.c == null) {
				match.c = new B3.c_2(match);
			}
			B3.c_2 groups = match.c;
			v3.g_2.b(groups);
			Long parsed = o_2.i((String) groups.get(2));
			long bytes = parsed != null ? parsed.longValue() : 0L;
			if (match.c == null) {
				match.c = new B3.c_2(match);
			}
			B3.c_2 directionGroups = match.c;
			v3.g_2.b(directionGroups);
			if (o_2.b((String) directionGroups.get(1), "uplink")) {
				uplink += bytes;
			} else {
				downlink += bytes;
			}
		}
		return new h3.f(uplink, downlink);
	}

	/**
	 * Shares the monitor with stop(), so a stop and start never interleave. Any running loop is
	 * stopped before starting on fd i. Throws if the core is not running afterwards.
	 */
	public final synchronized void restart(int i, String opts) {
		if (getCore().getIsRunning()) {
			getCore().stopLoop();
		}
		getCore().startLoop(opts, i);
		if (!getCore().getIsRunning()) {
			throw new IllegalStateException("Ядро не запустилось");
		}
	}

	public final synchronized void stop() {
		if (getCore().getIsRunning()) {
			getCore().stopLoop();
		}
	}

	public static final XrayCore INSTANCE = new XrayCore();

	/** Lazily created CoreController. */
	public static final j_2 core = new j_2(new CoreSupplier(0));
	/** CAS-guards the one-time core environment init. */
	public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
