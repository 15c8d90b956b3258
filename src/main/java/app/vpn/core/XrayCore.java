/*
 * Process-wide access to the Xray core through libv2ray. Callers in this package run initCore
 * before using the core; it sets up the Go runtime context and the core environment once per
 * process, and a failed attempt can be retried. The shared CoreController is created lazily.
 * restart and stop are synchronized on INSTANCE so their start and stop steps do not interleave.
 * parseTraffic sums uplink and downlink counters from a stats string.
 */
package app.vpn.core;

import android.content.Context;
import android.util.Log;

import checks.NullChecks;

import go.Seq;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import libv2ray.CoreController;
import libv2ray.Libv2ray;

import text.StringChecks;

/** Process-wide Xray (libv2ray) access. */
public final class XrayCore {

	public static CoreController getCore() {
		Object value = core.getValue();
		NullChecks.expressionNotNull("getValue(...)", value);
		return (CoreController) value;
	}

	public static void initCore(Context context) {
		NullChecks.parameterNotNull("context", context);
		AtomicBoolean atomicBoolean = initialized;
		if (atomicBoolean.compareAndSet(false, true)) {
			try {
				Seq.setContext(context.getApplicationContext());
				Libv2ray.initCoreEnv(context.getFilesDir().getAbsolutePath(), "");
			} catch (UnsatisfiedLinkError e) {
				// Resetting the flag lets a later call try again after a failed load.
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

	public static Pair parseTraffic(String stats) {
		if (stats == null || StringChecks.isBlank(stats)) {
			return new Pair(0L, 0L);
		}
		// Each match takes a direction word and the first digits after it. Example: "uplink: 100,
		// Downlink 200, uplink 5" gives (105, 200).
		Regex regex = new Regex("(uplink|downlink)\\D*(\\d+)", RegexOption.IGNORE_CASE);
		if (stats.length() < 0) {
			throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + stats.length());
		}
		Sequence<MatchResult> matches = regex.findAll(stats, 0);
		Iterator<MatchResult> iterator = matches.iterator();
		long uplink = 0;
		long downlink = 0;
		while (iterator.hasNext()) {
			MatchResult match = iterator.next();
			List<String> groups = match.getGroupValues();
			NullChecks.notNull(groups);
			Long parsed = StringsKt.toLongOrNull(groups.get(2));
			// Digits too long for a long parse to null and count as 0.
			long bytes = parsed != null ? parsed.longValue() : 0L;
			List<String> directionGroups = match.getGroupValues();
			NullChecks.notNull(directionGroups);
			if (StringsKt.equals(directionGroups.get(1), "uplink", true)) {
				uplink += bytes;
			} else {
				// downlink is the only other word the regex accepts, matched in any case.
				downlink += bytes;
			}
		}
		return new Pair(uplink, downlink);
	}

	public final synchronized void restart(int i, String opts) {
		// A running loop is stopped first, so restart also works as a first start.
		if (getCore().getIsRunning()) {
			getCore().stopLoop();
		}
		getCore().startLoop(opts, i);
		// A loop that is not running after startLoop raises an error instead of failing silently.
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
	public static final Lazy core = LazyKt.lazy(new CoreSupplier(0));
	/** CAS-guards the one-time core environment init. */
	public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
