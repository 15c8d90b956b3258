/*
 * Runs the VPN: builds the tun interface, hands its descriptor and the active config JSON to
 * XrayCore, and keeps the notification and VpnState in step. onStartCommand runs on the main
 * thread and copies the title and app lists from the intent or SharedPreferences into fields. It
 * then promotes the service to the foreground and queues a VpnActionRunnable on the single-thread
 * executor. tunDescriptor and tunSignature are shared by connect, reloadTunnel and disconnect; an
 * open tun is reused while its signature matches the current app filter. A default-network
 * callback and statusTicker on mainHandler run while connected and are removed on disconnect or
 * destroy.
 */
package su.lanvafen.lanvafen_mobile.vpn;

import app.util.NetworkInfoUtils;
import app.vpn.core.StatusTickerTask;
import app.vpn.core.VpnActionRunnable;
import app.vpn.core.UnderlyingNetworkCallback;
import app.vpn.core.VpnBuilderCompat;
import app.vpn.core.VpnState;
import app.vpn.core.XrayCore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import checks.NullChecks;

import collections.IterableJoins;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import objects.ObjectEquality;

import strings.StringConcat;

import su.lanvafen.lanvafen_mobile.MainActivity;
import su.lanvafen.lanvafen_mobile.R;

import text.StringChecks;

import vpn.config.VpnConfigManager;

// VPN-сервис: поднимает tun, передаёт его дескриптор и конфиг в XrayCore,
// следит за сменой сети и публикует состояние через VpnState.
public final class LanvaFenService extends VpnService {


    /**
     * One worker thread, so queued starts, reloads, stops and revokes run one at a time in arrival
     * order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ParcelFileDescriptor tunDescriptor;
    /**
     * Filter string from describeAppFilter plus "|v6" or "|v4"; empty whenever no tun is open.
     */
    public String tunSignature = "";
    public Set<String> excludedApps = SetsKt.emptySet();
    /**
     * A non-empty allow list takes precedence over excludedApps in both establishTunnel and
     * describeAppFilter.
     */
    public Set<String> allowedApps = SetsKt.emptySet();
    public String profileTitle = "";
    public UnderlyingNetworkCallback networkCallback;
    public Network currentNetwork;

    public long lastUpdate;

    public final VpnActionRunnable cleanupTask = new VpnActionRunnable(this, 0);


    public final StatusTickerTask statusTicker = new StatusTickerTask(this);

    /**
     * Restarts the core on the existing tun with the config re-read from disk, without rebuilding
     * the tun, so its app filter and IP version stay as they were. With no tun yet it falls back
     * to a full connect. A failure is reported as an error state, but unlike connect it leaves the
     * tun open.
     */
    public final void reloadTunnel(boolean logNetworkChange) {
        ParcelFileDescriptor existingTun = tunDescriptor;
        if (existingTun == null) {
            connect();
            return;
        }
        try {
            String configJson = FilesKt.readText(VpnConfigManager.getActiveConfigFile(this), Charsets.UTF_8);
            XrayCore.initCore(this);
            XrayCore.INSTANCE.restart(existingTun.getFd(), configJson);
            updateNotification();
            VpnState.setState(12, "connected", profileTitle, null);
            mainHandler.removeCallbacks(statusTicker);
            lastUpdate = 0L;
            mainHandler.post(statusTicker);
            if (logNetworkChange) {
                String networkName = NetworkInfoUtils.describeNetwork(this, currentNetwork);
                VpnState.postEvent("network_changed", MapsKt.mapOf(new Pair("network", networkName)));
            }
        } catch (Throwable t) {
            Log.e("LanvaFen", "reload failed", t);
            VpnState.setState(8, "error", profileTitle, t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
    }

    /**
     * Opens or reuses the tun, starts the core with the active config, registers the network
     * callback once, and publishes connecting and then connected. A missing config file throws
     * straight into the catch.
     */
    public final void connect() {
        VpnState.setState(12, "connecting", profileTitle, null);
        try {
            File activeConfig = VpnConfigManager.getActiveConfigFile(this);
            if (!activeConfig.exists()) activeConfig = null;
            if (activeConfig == null) {
                throw new IllegalStateException("Нет конфига для подключения");
            }
            String configJson = FilesKt.readText(activeConfig, Charsets.UTF_8);
            XrayCore.initCore(this);
            String appFilter = describeAppFilter();
            // tun пересоздаётся, если его сигнатура не совпадает с текущим фильтром приложений
            if (tunDescriptor != null && !tunSignature.startsWith(StringConcat.concat(appFilter, "|"))) {
                // Example: a tun built with excludedApps {com.a, com.b} is signed
                // "deny:com.a,com.b|v6"; after excludedApps becomes {com.a} the filter is
                // "deny:com.a", and the prefix test fails because a comma, not "|", follows com.a,
                // so the core is stopped and the old tun closed.
                XrayCore.INSTANCE.stop();
                closeTunnel();
            }
            ParcelFileDescriptor existingTun = tunDescriptor;
            tunDescriptor = existingTun != null ? existingTun : openTunnel();
            XrayCore.INSTANCE.restart(tunDescriptor.getFd(), configJson);
            // Registered only on the first successful pass and kept until stopNetworkMonitor, so
            // reconnects never add a second callback.
            if (networkCallback == null) {
                ConnectivityManager mgr = getSystemService(ConnectivityManager.class);
                if (mgr != null) {
                    UnderlyingNetworkCallback callback = new UnderlyingNetworkCallback(this);
                    mgr.registerDefaultNetworkCallback(callback);
                    networkCallback = callback;
                }
            }
            updateNotification();
            VpnState.setState(12, "connected", profileTitle, null);
            mainHandler.removeCallbacks(statusTicker);
            lastUpdate = 0L;
            mainHandler.post(statusTicker);
        } catch (Throwable t) {
            Log.e("LanvaFen", "start failed", t);
            VpnState.setState(8, "error", profileTitle, t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            // Passing true keeps disconnect from overwriting the error state just published with
            // disconnected.
            disconnect(true);
        }
    }

    /**
     * Returns START_NOT_STICKY (2) for STOP and START_STICKY (1) otherwise; after a sticky restart
     * the intent is null, so the default branch rebuilds the title and app lists from
     * SharedPreferences alone.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String intentTitle;
        String action = intent != null ? intent.getAction() : null;
        if (ObjectEquality.equal(action, "su.lanvafen.vpn.STOP")) {
            executor.execute(new VpnActionRunnable(this, 1));

            return 2;
        }
        SharedPreferences prefs = getSharedPreferences("ducks_vpn", 0);
        Set<String> emptySet = SetsKt.emptySet();
        // Switches to exclusion mode: the list is saved with an empty allow list and allowedApps
        // is cleared, so describeAppFilter now yields a deny: filter.
        if (ObjectEquality.equal(action, "su.lanvafen.vpn.SET_EXCLUDED")) {
            ArrayList<String> excluded = intent.getStringArrayListExtra("excluded");
            if (excluded == null) {
                excluded = new ArrayList<>();
            }
            VpnConfigManager.saveAppLists(this, excluded, CollectionsKt.emptyList());
            excludedApps = new HashSet<>(excluded);
            allowedApps = emptySet;

            executor.execute(new VpnActionRunnable(this, 2));

            return 1;
        }
        if (ObjectEquality.equal(action, "su.lanvafen.vpn.RELOAD")) {
            String title = intent.getStringExtra("title");
            if (title != null) {
                prefs.edit().putString("active_title", title).apply();
                profileTitle = title;
            }
            // Entering the foreground here, on the main thread and before the queued work, keeps
            // it prompt for a service started with startForegroundService.
            promoteToForeground();
            executor.execute(new VpnActionRunnable(this, 3));

            return 1;
        }
        // Default start path, also reached by the START action: a title extra wins and is
        // persisted, otherwise the stored title is used.
        if (intent != null) {
            intentTitle = intent.getStringExtra("title");
        } else {
            intentTitle = null;
        }
        String effectiveTitle = intentTitle;
        if (effectiveTitle != null) {
            prefs.edit().putString("active_title", effectiveTitle).apply();
        }
        if (effectiveTitle == null) {
            effectiveTitle = prefs.getString("active_title", "");
            if (effectiveTitle == null) {
                effectiveTitle = "";
            }
        }
        profileTitle = effectiveTitle;
        // A present but empty list is still saved and replaces the stored set; only a missing
        // extra falls back to SharedPreferences.
        ArrayList<String> excludedArg = intent != null ? intent.getStringArrayListExtra("excluded") : null;
        if (excludedArg != null) {
            prefs.edit().putStringSet("excluded_apps", new HashSet<>(excludedArg)).apply();
            excludedApps = new HashSet<>(excludedArg);
        } else {
            Set<String> storedExcluded = prefs.getStringSet("excluded_apps", emptySet);
            excludedApps = new HashSet<>(storedExcluded != null ? storedExcluded : emptySet);
        }
        ArrayList<String> allowedArg = intent != null ? intent.getStringArrayListExtra("allowed") : null;
        if (allowedArg != null) {
            prefs.edit().putStringSet("allowed_apps", new HashSet<>(allowedArg)).apply();
            allowedApps = new HashSet<>(allowedArg);
        } else {
            Set<String> storedAllowed = prefs.getStringSet("allowed_apps", emptySet);
            allowedApps = new HashSet<>(storedAllowed != null ? storedAllowed : emptySet);
        }
        promoteToForeground();

        executor.execute(new VpnActionRunnable(this, 4));

        return 1;
    }

    /**
     * Tears down the callbacks, the network monitor, the core and the tun, in that order. The
     * allow list is wiped in memory and in SharedPreferences while excludedApps is kept, so the
     * next start without an allowed extra uses exclusion mode.
     */
    public final void disconnect(boolean isRevoke) {
        mainHandler.removeCallbacks(cleanupTask);
        mainHandler.removeCallbacks(statusTicker);
        lastUpdate = 0L;
        stopNetworkMonitor();
        XrayCore.INSTANCE.stop();
        closeTunnel();
        Set<String> emptySet = SetsKt.emptySet();
        getSharedPreferences("ducks_vpn", 0).edit().putStringSet("allowed_apps", emptySet).apply();
        allowedApps = emptySet;
        if (!isRevoke) {
            VpnState.setState(12, "disconnected", profileTitle, null);
        }
        mainHandler.post(new VpnActionRunnable(this, 7));

    }

    /**
     * Tries a dual-stack tun first; any exception retries IPv4 only, and a second failure
     * propagates to connect's catch.
     */
    public final ParcelFileDescriptor openTunnel() {
        try {
            return establishTunnel(true);
        } catch (Exception ipv6Failed) {
            Log.w("LanvaFen", "tun с IPv6 не поднялся (" + ipv6Failed.getMessage() + "), пробуем только IPv4");
            return establishTunnel(false);
        }
    }

    public final ParcelFileDescriptor establishTunnel(boolean enableIpv6) {
        VpnService.Builder builder = new VpnService.Builder()
                .setSession(StringChecks.isBlank(profileTitle) ? "VPN Ducks" : profileTitle)
                .setMtu(1500)
                .addAddress("10.10.14.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8");
        NullChecks.expressionNotNull("addDnsServer(...)", builder);
        if (enableIpv6) {
            builder.addAddress("fd00:10:10:14::1", 126).addRoute("::", 0);
        }
        // непустой список разрешённых — в туннель идут только они, иначе всё, кроме исключённых и самого приложения
        if (!allowedApps.isEmpty()) {
            // VpnService.Builder rejects mixing allowed and disallowed applications, hence one
            // list or the other. Uninstalled packages are skipped with a warning; if none could be
            // added the build is refused, since a builder with no allowed application routes every
            // app.
            int enabled = 0;
            for (String pkg : allowedApps) {
                if (ObjectEquality.equal(pkg, getPackageName())) {
                    continue;
                }
                try {
                    builder.addAllowedApplication(pkg);
                    enabled++;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("LanvaFen", "нет приложения " + pkg);
                }
            }
            if (enabled == 0) {
                throw new IllegalStateException("Telegram не установлен");
            }
        } else {
            try {
                // In exclusion mode the app's own package is always disallowed, so its traffic
                // bypasses the tun.
                NullChecks.notNull(builder.addDisallowedApplication(getPackageName()));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            for (String pkg : excludedApps) {
                if (ObjectEquality.equal(pkg, getPackageName())) {
                    continue;
                }
                try {
                    NullChecks.notNull(builder.addDisallowedApplication(pkg));
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("LanvaFen", "нет приложения " + pkg);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            VpnBuilderCompat.configure(builder);
        }
        // establish returns null when the app lacks VPN consent, for example after it was revoked.
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) {
            throw new IllegalStateException("Нет разрешения на VPN");
        }
        // Set only after establish succeeds; for example allowed {org.b, org.a} with IPv6 gives
        // "allow:org.a,org.b|v6".
        tunSignature = StringConcat.concat(describeAppFilter(), enableIpv6 ? "|v6" : "|v4");
        return pfd;
    }

    /**
     * Sorting makes the string independent of set iteration order, so equal sets always give equal
     * filters and connect does not rebuild the tun needlessly.
     */
    public final String describeAppFilter() {
        if (!allowedApps.isEmpty()) {
            return StringConcat.concat("allow:", IterableJoins.joinToString(CollectionsKt.sorted(allowedApps), ",", null, null, null, 62));
        }
        return StringConcat.concat("deny:", IterableJoins.joinToString(CollectionsKt.sorted(excludedApps), ",", null, null, null, 62));
    }

    @Override
    public final void onDestroy() {
        executor.shutdownNow();
        try {
            // A start or reload already running finishes before the core and tun are torn down.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // Teardown then runs directly on the main thread, like disconnect but without touching
        // SharedPreferences or VpnState.
        mainHandler.removeCallbacks(cleanupTask);
        mainHandler.removeCallbacks(statusTicker);
        lastUpdate = 0L;
        stopNetworkMonitor();
        XrayCore.INSTANCE.stop();
        closeTunnel();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // Revocation goes through the executor so it runs after any start or reload already
        // queued.
        executor.execute(new VpnActionRunnable(this, 5));

    }

    /**
     * Close errors are only logged; the descriptor and signature are reset regardless, so connect
     * opens a fresh tun afterwards.
     */
    public final void closeTunnel() {
        try {
            ParcelFileDescriptor pfd = tunDescriptor;
            if (pfd != null) {
                pfd.close();
            }
        } catch (Exception e) {
            Log.w("LanvaFen", "close tun: " + e.getMessage());
        }
        tunDescriptor = null;
        tunSignature = "";
    }

    /**
     * Uses notification id 7001, the same id updateNotification reposts. On API 34 and above the
     * special-use foreground type is passed; if that throws, plain startForeground is tried once
     * and a second failure is only logged.
     */
    public final void promoteToForeground() {
        Notification notification = buildNotification();
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 34) {
                if (sdk >= 34) {
                    ServiceCompat.startForeground(this, 7001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else if (sdk >= 29) {
                    ServiceCompat.startForeground(this, 7001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
                } else {
                    startForeground(7001, notification);
                }
            } else {
                startForeground(7001, notification);
            }
        } catch (Throwable t) {
            Log.e("LanvaFen", "startForeground failed", t);
            try {
                startForeground(7001, notification);
            } catch (Throwable fallbackFailed) {
                Log.e("LanvaFen", "startForeground fallback failed", fallbackFailed);
            }
        }
    }

    public final void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(7001, buildNotification());
        }
    }

    /**
     * The field is cleared before unregistering, so a second call does nothing; unregister errors
     * are logged, not thrown.
     */
    public final void stopNetworkMonitor() {
        UnderlyingNetworkCallback callback = networkCallback;
        if (callback != null) {
            networkCallback = null;
            currentNetwork = null;
            try {
                ConnectivityManager mgr = getSystemService(ConnectivityManager.class);
                if (mgr != null) {
                    mgr.unregisterNetworkCallback(callback);
                }
            } catch (Exception e) {
                Log.w("LanvaFen", "unregister network callback: " + e.getMessage());
            }
        }
    }

    /**
     * The channel is created only when absent, with importance 2 (IMPORTANCE_LOW), so updates stay
     * silent.
     */
    public final Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel existing = manager != null ? manager.getNotificationChannel("vpn") : null;
        if (existing == null && manager != null) {
            manager.createNotificationChannel(new NotificationChannel("vpn", "VPN", 2));
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        int immutable = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), immutable);
        PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, LanvaFenService.class).setAction("su.lanvafen.vpn.STOP"), immutable);
        NotificationCompat.Builder compat = new NotificationCompat.Builder(this, "vpn");
        compat.setSmallIcon(R.drawable.notification_icon);
        compat.setContentTitle("VPN Ducks подключён");
        compat.setContentText(StringChecks.isBlank(profileTitle) ? "Защищённое соединение" : profileTitle);
        compat.setOngoing(true);
        compat.setOnlyAlertOnce(true);
        compat.setContentIntent(openIntent);
        compat.addAction(0, "Отключить", stopIntent);
        Notification build = compat.build();
        NullChecks.expressionNotNull("build(...)", build);
        return build;
    }
}
