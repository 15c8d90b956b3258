/*
 * Robolectric tests of the whole VPN connection path (start, stop, reload, app filtering, network
 * switches, revocation and boot) observed through session.Host events, the running service, the
 * shadowed tun builder configuration, stored preferences and the active config file. Each test
 * starts from a reset shared state: static listeners are cleared, the state is disconnected, the
 * core is stopped and consent is granted through a null prepare result. The Host already listens
 * to vpn/events, and the replayed event is discarded. Time advances only through host.waitMs and
 * host.settle, so tick and debounce timings are checked exactly.
 */
package su.lanvafen.lanvafen_mobile.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import app.vpn.core.VpnState;
import app.vpn.core.XrayCore;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import session.Host;
import shadows.ShadowVpnServiceBuilder;

import vpn.config.VpnConfigManager;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    /**
     * A minimal valid config with a single freedom outbound; a successful start writes it to the
     * active config file.
     */
    static final String CONFIG = "{\"outbounds\": [{\"protocol\": \"freedom\"}]}";
    /**
     * The app's own package, which the filtering tests expect to be handled apart from other apps.
     */
    static final String OWN = "su.lanvafen.lanvafen_mobile";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File configFile = VpnConfigManager.getActiveConfigFile(app);
    private Host host;

    @Before
    public void connectTheDartSide() throws Exception {
        VpnState.listeners.clear();
        VpnState.setState(12, "disconnected", "", null);
        // The core is shared, so a core left running by an earlier test is stopped first.
        XrayCore.INSTANCE.stop();
        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null);
        host = new Host();
        host.call("vpn/events", "listen", null);
        // Drops the state replayed on listen, so each test sees only its own events.
        host.events.clear();
    }

    /**
     * Extra arguments come as alternating keys and values that add to or override the default
     * config and title; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private Host.Reply start(Object... extra) throws Exception {
        Map<String, Object> arguments = new HashMap<>(Map.of("config", CONFIG, "title", "Home"));
        for (int i = 0; i < extra.length; i += 2) {
            arguments.put((String) extra[i], extra[i + 1]);
        }
        return host.call("start", arguments);
    }

    private String lastEvent() {
        return host.events.get(host.events.size() - 1);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ducks_vpn", 0);
    }

    /**
     * Installs bare package records so that app filters can tell installed packages from absent
     * ones.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void startConnectsTicksAndTheNotificationActionStops() throws Exception {
        // A successful start emits connecting, then connected, then an immediate traffic event
        // with both counters at zero.
        assertEquals("success true", start().toString());
        assertEquals(CONFIG, Files.readString(configFile.toPath()));
        assertEquals(List.of("vpn/events {state=connecting, title=Home, message=null, event=null}",
                "vpn/events {state=connected, title=Home, message=null, event=null}",
                "vpn/events {state=connected, title=Home, up=0, down=0, event=traffic}"), host.events);
        // The core logs its start under the VpnXray tag, including the tun file descriptor.
        assertTrue(ShadowLog.getLogsForTag("VpnXray").stream().anyMatch(log -> log.msg.startsWith("core status 0: started on fd ")));
        LanvaFenService vpn = host.vpn();
        // The foreground notification uses id 7001, carries the title in its text, and has the
        // stop action first.
        assertEquals(7001, shadowOf(vpn).getLastForegroundNotificationId());
        Notification notification = shadowOf(vpn).getLastForegroundNotification();
        assertEquals("VPN Ducks подключён", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Home", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Отключить", notification.actions[0].title.toString());

        host.events.clear();
        // Two seconds of simulated time produce exactly two traffic events.
        host.waitMs(2000);
        assertEquals(2, host.events.stream().filter(event -> event.endsWith("event=traffic}")).count());

        // An allowed-apps list is stored before stopping so that the last check can show that
        // stopping empties it.
        prefs().edit().putStringSet("allowed_apps", Set.of("a.b")).apply();
        // The notification action tears everything down: the state is disconnected, the service is
        // gone, the core is stopped, the tun descriptor is released and network callbacks are
        // unregistered.
        notification.actions[0].actionIntent.send();
        host.settle();
        assertEquals("vpn/events {state=disconnected, title=Home, message=null, event=null}", lastEvent());
        assertNull(host.vpn());
        assertFalse(XrayCore.getCore().getIsRunning());
        assertNull(vpn.tunDescriptor);
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertEquals(Set.of(), prefs().getStringSet("allowed_apps", null));
    }

    @Test
    public void refusalsAndFailuresLeaveNothingRunning() throws Exception {
        // A blank config and an allowed app that is not installed are both refused with error
        // replies before anything starts.
        assertEquals("error bad_args config пустой", start("config", " ").toString());
        assertEquals("error start_failed Telegram не установлен", start("allowed", List.of("com.absent")).toString());

        // Invalid JSON is accepted by the call but then reported as an error state with an invalid
        // config message.
        assertEquals("success true", start("config", "not json").toString());
        assertTrue(lastEvent(), lastEvent().startsWith("vpn/events {state=error, title=Home, message=invalid config"));

        // A non-null prepare intent means no consent, which ends in an error state.
        ShadowVpnService.setPrepareResult(new Intent());
        start();
        assertEquals("vpn/events {state=error, title=Home, message=Нет разрешения на VPN, event=null}", lastEvent());

        // Starting the service directly with no config file also ends in an error state.
        ShadowVpnService.setPrepareResult(null);
        configFile.delete();
        app.startForegroundService(new Intent(app, LanvaFenService.class).setAction("su.lanvafen.vpn.START"));
        host.settle();
        assertEquals("vpn/events {state=error, title=Home, message=Нет конфига для подключения, event=null}", lastEvent());
        // Failures go straight to error, never through disconnected, and leave neither the service
        // nor the core running.
        assertFalse(host.events.stream().anyMatch(event -> event.contains("disconnected")));
        assertNull(host.vpn());
        assertFalse(XrayCore.getCore().getIsRunning());
    }

    @Test
    public void allowModeRoutesOnlyTheListedAppsAndDenyModeAllButTheExcluded() throws Exception {
        // In allow mode the own package is taken out of the allowed list, and the tun signature
        // records the apps plus v6, since IPv6 was accepted.
        install("com.example.chat", "com.example.bank");
        start("allowed", List.of("com.example.chat", OWN));
        assertEquals(List.of("com.example.chat"), ShadowVpnServiceBuilder.lastConfig.allowedApplications);
        assertEquals("allow:com.example.chat|v6", host.vpn().tunSignature);
        host.call("stop", null);

        // Makes the shadow builder refuse IPv6, so the signature ends in v4 below.
        ShadowVpnServiceBuilder.refuseIpv6 = true;
        // In deny mode the own package is disallowed first and the absent package is left out for
        // the builder, while the signature keeps both names, sorted.
        start("excluded", List.of("com.example.bank", "com.absent"));
        assertNull(ShadowVpnServiceBuilder.lastConfig.allowedApplications);
        assertEquals(List.of(OWN, "com.example.bank"), ShadowVpnServiceBuilder.lastConfig.disallowedApplications);
        assertEquals("deny:com.absent,com.example.bank|v4", host.vpn().tunSignature);
        // Refusing IPv6 does not stop the connection.
        assertTrue(lastEvent().contains("state=connected"));
    }

    @Test
    public void reloadConfigRestartsTheCoreOnTheOpenTunOrConnects() throws Exception {
        start();
        Object tun = host.vpn().tunDescriptor;
        String work = "{\"outbounds\": []}";
        // While connected, a reload restarts on the same tun descriptor, rewrites the config file
        // and the stored title, and announces connected with the new title.
        assertEquals("success true", host.call("reloadConfig", Map.of("config", work, "title", "Work")).toString());
        assertSame(tun, host.vpn().tunDescriptor);
        assertEquals(work, Files.readString(configFile.toPath()));
        assertEquals("Work", prefs().getString("active_title", null));
        assertTrue(host.events.contains("vpn/events {state=connected, title=Work, message=null, event=null}"));

        // After a stop, a reload connects from scratch instead, so its first event is connecting.
        host.call("stop", null);
        host.events.clear();
        host.call("reloadConfig", Map.of("config", CONFIG, "title", "Again"));
        assertEquals("vpn/events {state=connecting, title=Again, message=null, event=null}", host.events.get(0));
        assertTrue(host.events.contains("vpn/events {state=connected, title=Again, message=null, event=null}"));
    }

    @Test
    public void setExcludedAppsRebuildsTheTunOnlyWhileConnected() throws Exception {
        // While disconnected, the exclusion list is only stored and no service starts.
        host.call("setExcludedApps", Map.of("excluded", List.of("com.example.bank")));
        assertEquals(Set.of("com.example.bank"), prefs().getStringSet("excluded_apps", null));
        assertNull(host.vpn());

        install("com.example.chat", "com.example.bank");
        start("allowed", List.of("com.example.chat"));
        Object tun = host.vpn().tunDescriptor;
        // While connected, changing exclusions rebuilds the tun with a new descriptor, switches to
        // deny mode with the own package first, empties the stored allow list, and announces
        // connected again as the second-to-last event.
        host.call("setExcludedApps", Map.of("excluded", List.of("com.example.bank")));
        assertNotSame(tun, host.vpn().tunDescriptor);
        assertEquals(List.of(OWN, "com.example.bank"), ShadowVpnServiceBuilder.lastConfig.disallowedApplications);
        assertEquals(Set.of(), prefs().getStringSet("allowed_apps", null));
        assertEquals("vpn/events {state=connected, title=Home, message=null, event=null}", host.events.get(host.events.size() - 2));
    }

    @Test
    public void revokeDisconnectsAndStopsTheService() throws Exception {
        start();
        // A revoke disconnects and removes the service.
        host.vpn().onRevoke();
        host.settle();
        assertEquals("vpn/events {state=disconnected, title=Home, message=null, event=null}", lastEvent());
        assertNull(host.vpn());
    }

    @Test
    public void aNetworkSwitchReloadsOnce1500MsLater() throws Exception {
        start();
        // The first network reported after start produces no change event, even after 1600 ms.
        host.network("wifi", 100);
        host.waitMs(1600);
        // Cell and then Wi-Fi in quick succession yield one network_changed for the last network
        // only, 1500 ms after the last change: none after 1400 ms, exactly one after 1600 ms.
        host.network("cell", 101);
        host.network("wifi", 102);
        host.waitMs(1400);
        assertFalse(host.events.stream().anyMatch(event -> event.contains("network_changed")));
        host.waitMs(200);
        assertEquals(1, host.events.stream().filter(event -> event.contains("network=wifi, event=network_changed")).count());
    }

    @Test
    public void bootConnectsOnlyWithAutoConnectOrKillSwitchAConfigAndConsent() throws Exception {
        // A stored config and title alone do not connect at boot while neither autoConnect nor
        // killSwitch is set.
        Files.writeString(configFile.toPath(), CONFIG);
        prefs().edit().putString("active_title", "Stored").apply();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        host.settle();
        assertNull(host.vpn());

        // With the kill switch on but no VPN consent, boot still connects nothing.
        host.call("setProtectionPrefs", Map.of("killSwitch", true));
        ShadowVpnService.setPrepareResult(new Intent());
        app.sendBroadcast(boot);
        host.settle();
        assertNull(host.vpn());

        // With consent but no config file, boot still connects nothing.
        ShadowVpnService.setPrepareResult(null);
        configFile.delete();
        app.sendBroadcast(boot);
        host.settle();
        assertNull(host.vpn());

        // With all three in place, boot connects under the stored title; the connected event is
        // the second one recorded.
        Files.writeString(configFile.toPath(), CONFIG);
        app.sendBroadcast(boot);
        host.settle();
        assertEquals("vpn/events {state=connected, title=Stored, message=null, event=null}", host.events.get(1));
    }
}
