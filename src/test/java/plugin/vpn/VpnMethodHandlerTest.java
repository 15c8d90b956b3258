/*
 * Robolectric tests that drive the app's named calls through session.Host and compare each reply's
 * text form: "success" with a value, "error" with a code and message, or "notImplemented". Each
 * test starts from a fresh Host and shapes the device through Robolectric shadows: install sources
 * and resolvable intents in the package manager, networks with capabilities and link properties,
 * telephony, Wi-Fi info and granted permissions. Some tests use loopback HTTP servers instead.
 * Assertions cover the reply together with its side effects, such as started activities and their
 * intents, stored preferences and files on disk. The helpers below set capabilities and interface
 * names on networks, add further networks, and start servers that answer with a status only.
 */
package plugin.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.util.NetworkInfoUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import session.Host;

import vpn.config.VpnConfigManager;

@RunWith(RobolectricTestRunner.class)
public class VpnMethodHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Recreated before every test so pending replies and activity state cannot carry over between
     * tests.
     */
    private Host host;

    @Before
    public void startTheActivity() {
        host = new Host();
    }

    private String call(String method, Object arguments) throws Exception {
        // Reduces the reply to its string form so one assertion compares both the status word and
        // the value.
        return host.call(method, arguments).toString();
    }

    /** Gives the network the transports, INTERNET and NOT_VPN, and an interface name. */
    private Network network(Network network, String iface, int... transports) {
        // A new capabilities object replaces any earlier one, so calling the helper again on the
        // same network changes its transport, which the networkId test relies on.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) {
            shadowOf(capabilities).addTransportType(transport);
        }
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        // An empty name is stored as given; the physical-interface test uses this to check that a
        // nameless network is passed over.
        link.setInterfaceName(iface);
        shadowOf(connectivity).setLinkProperties(network, link);
        return network;
    }

    private Network extra(int id) {
        // Registers a further shadow network under the given id, reusing the currently active
        // NetworkInfo for it.
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network, connectivity.getActiveNetworkInfo());
        return network;
    }

    private HttpServer server(int status) throws Exception {
        // Port 0 lets the system pick a free loopback port, which url() reads back once the server
        // is bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body, so only the status code reaches the
            // caller.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void installerSourceAndStoreCheck() throws Exception {
        // With no install source recorded, the store check is false and the installer is null.
        assertEquals("success false", call("isFromPlayStore", null));
        assertEquals("success null", call("installerPackage", null));
        // A different installer still gives false, while com.android.vending gives true and is
        // reported back as the installer.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "org.fdroid", "org.fdroid");
        assertEquals("success false", call("isFromPlayStore", null));
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("success true", call("isFromPlayStore", null));
        assertEquals("success com.android.vending", call("installerPackage", null));
    }

    @Test
    public void physicalInterfacePrefersWifiThenEthernetThenCellularAndNeverVpn() throws Exception {
        // With no usable network the reply is an empty string rather than null.
        assertEquals("success ", call("physicalInterface", null));
        Network[] all = connectivity.getAllNetworks();
        // The two default networks become a cellular rmnet0 and a Wi-Fi tun0, plus a Wi-Fi network
        // with an empty name; the answer is rmnet0, so the tun-named Wi-Fi and the nameless Wi-Fi
        // are both skipped despite the Wi-Fi preference.
        network(all[0], "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR);
        network(all[1], "tun0", NetworkCapabilities.TRANSPORT_WIFI);
        network(extra(7), "", NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("success rmnet0", call("physicalInterface", null));
        // Ethernet outranks cellular.
        network(extra(8), "eth0", NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("success eth0", call("physicalInterface", null));
        // A named Wi-Fi interface outranks both.
        network(extra(9), "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("success wlan0", call("physicalInterface", null));
        // A network that also carries the VPN transport is ignored even though it is Wi-Fi and has
        // NOT_VPN, so wlan0 stays the answer.
        network(extra(10), "wlan1", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        assertEquals("success wlan0", call("physicalInterface", null));
    }

    @Test
    public void networkIdLabelsTheActiveNetwork() throws Exception {
        Network active = connectivity.getActiveNetwork();
        network(active, "wlan0", NetworkCapabilities.TRANSPORT_WIFI);
        // A Wi-Fi network with no routes, DNS servers or SSID is labelled just "wifi".
        assertEquals("success wifi", call("networkId", null));

        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), null, "wlan0"));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("192.168.1.0"), 24), null, "wlan0"));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("fe80::"), 64), null, "wlan0"));
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("10.0.0.0"), 8), null, "wlan0"));
        link.setDnsServers(Arrays.asList(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.1.1.1")));
        shadowOf(connectivity).setLinkProperties(active, link);
        assertEquals("success wifi:n:" + NetworkInfoUtils.hashString("10.0.0.0/8,192.168.1.0/24|1.1.1.1"), call("networkId", null));

        // A known SSID takes precedence over the route fingerprint; it is lowercased as
        // normalizeSsid does and hashed after "s:".
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home Net");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("success wifi:s:" + NetworkInfoUtils.hashString("home net"), call("networkId", null));

        // Cellular networks are labelled by the operator code in clear, not by a hash.
        network(active, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("25001");
        assertEquals("success cell:25001", call("networkId", null));
        network(active, "eth0", NetworkCapabilities.TRANSPORT_ETHERNET);
        assertEquals("success eth", call("networkId", null));
        // Any other transport, here Bluetooth, is labelled "other".
        network(active, "bt0", NetworkCapabilities.TRANSPORT_BLUETOOTH);
        assertEquals("success other", call("networkId", null));
        // Once the shadow reports the default network inactive, the label is "none".
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertEquals("success none", call("networkId", null));
    }

    @Test
    public void networkGeoKeepsTwoLetterCountriesAndSplitsTheOperator() throws Exception {
        // Without telephony data the reply is an empty map, with no keys set to null.
        assertEquals("success {}", call("networkGeo", null));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The network country is trimmed and upper-cased, the three-letter SIM country is dropped,
        // and operator 25001 splits into mcc 250 and mnc 01, keeping the leading zero.
        shadowOf(telephony).setNetworkCountryIso(" ru ");
        shadowOf(telephony).setSimCountryIso("deu");
        shadowOf(telephony).setNetworkOperator("25001");
        assertEquals("success {network_country=RU, mcc=250, mnc=01}", call("networkGeo", null));
        // A three-digit operator yields only the mcc.
        shadowOf(telephony).setNetworkOperator("250");
        assertEquals("success {network_country=RU, mcc=250}", call("networkGeo", null));
    }

    @Test
    public void deviceCallsDescribeTheDevice() throws Exception {
        // The ABI depends on the machine running the tests, so only the success prefix is checked.
        assertTrue(call("primaryAbi", null).startsWith("success "));
        // The expected values are the Robolectric device defaults for the configured SDK.
        assertEquals("success {manufacturer=robolectric, model=robolectric, osVersion=15, sdk=35, isTelevision=false}", call("deviceInfo", null));
        // Adding the television qualifier must flip isTelevision, so the value cannot be cached
        // from the first call.
        RuntimeEnvironment.setQualifiers("+television");
        assertTrue(call("deviceInfo", null).endsWith("isTelevision=true}"));
    }

    @Test
    public void prepareAsksForConsentAndPermissionsOnce() throws Exception {
        // A non-null prepare intent means VPN consent is still needed.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // The first call stays unanswered while the consent screen is open.
        Host.Reply first = host.call("prepare", null);
        assertFalse(first.answered);
        // Consent is requested with request code 7101, and the last permission request names only
        // NEARBY_WIFI_DEVICES.
        assertEquals(7101, shadowOf(host.activity.get()).peekNextStartedActivityForResult().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.NEARBY_WIFI_DEVICES},
                shadowOf(host.activity.get()).getLastRequestedPermission().requestedPermissions);
        // A second call while consent is pending answers the first with false at once and waits
        // itself; result code 0 then answers it false too.
        Host.Reply second = host.call("prepare", null);
        assertEquals("success false", first.toString());
        host.result(7101, 0);
        assertEquals("success false", second.toString());

        // Result code -1, Activity.RESULT_OK, answers true.
        Host.Reply third = host.call("prepare", null);
        host.result(7101, -1);
        assertEquals("success true", third.toString());

        // A fresh Host with both permissions already granted answers true directly and asks for no
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES);
        host = new Host();
        assertEquals("success true", call("prepare", null));
        assertNull(shadowOf(host.activity.get()).getLastRequestedPermission());
    }

    @Test
    public void storedSessionCalls() throws Exception {
        // The same preferences file the handler writes; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences("ducks_vpn", 0);
        // Setting only autoConnect also stores kill_switch as false, since reading it with a true
        // default still gives false.
        assertEquals("success true", call("setProtectionPrefs", Map.of("autoConnect", true)));
        assertTrue(prefs.getBoolean("auto_connect", false));
        assertFalse(prefs.getBoolean("kill_switch", true));

        // clearStoredSession must delete the active config file, reset both flags and remove the
        // stored title.
        File config = VpnConfigManager.getActiveConfigFile(app);
        Files.writeString(config.toPath(), "{}");
        prefs.edit().putBoolean("kill_switch", true).putString("active_title", "Home").apply();
        assertEquals("success true", call("clearStoredSession", null));
        assertFalse(config.exists());
        assertFalse(prefs.getBoolean("auto_connect", true) || prefs.getBoolean("kill_switch", true));
        assertNull(prefs.getString("active_title", null));
    }

    @Test
    public void settingsScreensAndInstallPermission() throws Exception {
        // Without an activity that handles the VPN settings action, the call fails with
        // no_activity and a localized message.
        assertEquals("error no_activity Настройки VPN недоступны на этом устройстве", call("openVpnSettings", null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "VpnSettings";
        // Once a resolver exists, the settings screen is started with exactly that action.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_VPN_SETTINGS), settings);
        assertEquals("success true", call("openVpnSettings", null));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // The package-install permission check follows the package manager's answer.
        assertEquals("success false", call("canRequestPackageInstalls", null));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success true", call("canRequestPackageInstalls", null));
        // The unknown-sources screen is opened for the app's own package through a package: URI.
        assertEquals("success true", call("openUnknownAppSourcesSettings", null));
        Intent unknownSources = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", unknownSources.getAction());
        assertEquals("package:su.lanvafen.lanvafen_mobile", unknownSources.getDataString());
    }

    @Test
    public void listAppsGivesOtherLauncherAppsByLabelWithPngIcons() throws Exception {
        // Launcher entries: two for com.b, one for com.a and one for the app itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] app : new String[][] {{"com.b", "beta"}, {"com.a", "Alpha"}, {"com.b", "beta 2"}, {"su.lanvafen.lanvafen_mobile", "self"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[0];
            info.activityInfo.name = app[1];
            info.nonLocalizedLabel = app[1];
            shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(launcher, info);
            shadowOf(this.app.getPackageManager()).setApplicationIcon(app[0],
                    new BitmapDrawable(this.app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        }
        // Two entries are expected: the app's own entry is dropped, com.b appears once with the
        // label beta, and com.a (Alpha) comes first.
        List<?> apps = (List<?>) host.call("listApps", null).value;
        assertEquals(2, apps.size());
        assertEquals("com.a", ((Map<?, ?>) apps.get(0)).get("package"));
        assertEquals("beta", ((Map<?, ?>) apps.get(1)).get("label"));
        byte[] icon = (byte[]) ((Map<?, ?>) apps.get(0)).get("icon");
        // Icons come back as PNG bytes, checked by the four-byte start of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
    }

    @Test
    public void checkRunningAnswersWhetherTheUrlAnswers() throws Exception {
        // A 204 reply counts as running and a 500 reply does not.
        HttpServer up = server(204);
        HttpServer failing = server(500);
        assertEquals("success true", call("checkRunning", Map.of("url", url(up))));
        assertEquals("success false", call("checkRunning", Map.of("url", url(failing))));
        // A blank URL answers false rather than an error.
        assertEquals("success false", call("checkRunning", Map.of("url", " ")));
        // Once the server is stopped the connection fails and the answer is false.
        up.stop(0);
        assertEquals("success false", call("checkRunning", Map.of("url", url(up))));
        failing.stop(0);
        // The raw socket writes one non-HTTP line and closes, so the response cannot be parsed;
        // the call must still answer false instead of an error. A backlog of 1 is enough for the
        // single connection.
        try (ServerSocket notHttp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = notHttp.accept()) {
                    client.getOutputStream().write("not http\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            assertEquals("success false", call("checkRunning", Map.of("url", "http://127.0.0.1:" + notHttp.getLocalPort() + "/")));
        }
    }

    @Test
    public void probeBindsPlainOutboundsToTheBestInterface() throws Exception {
        HttpServer server = server(204);
        // One vless outbound with neither proxySettings nor a dialerProxy, the plain kind the test
        // name says is bound to the best interface.
        String bound = "{\"outbounds\": [{\"protocol\": \"vless\"}]}";
        // Success returns a non-negative number.
        assertTrue((Long) host.call("probe", Map.of("config", bound, "url", url(server))).value >= 0);
        // The best interface becomes a Wi-Fi named nosuch0, which does not exist, and the probe
        // answers -1.
        network(connectivity.getAllNetworks()[0], "nosuch0", NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals("success -1", call("probe", Map.of("config", bound, "url", url(server))));
        // A dns outbound, one that already has proxySettings, and one that dials through another
        // proxy are left unbound, so the missing interface does not matter and the probe still
        // succeeds.
        for (String kept : new String[] {"{\"protocol\": \"dns\"}", "{\"protocol\": \"vless\", \"proxySettings\": {}}",
                "{\"protocol\": \"vless\", \"streamSettings\": {\"sockopt\": {\"dialerProxy\": \"x\"}}}"}) {
            assertTrue(kept, (Long) host.call("probe", Map.of("config", "{\"outbounds\": [" + kept + "]}", "url", url(server))).value >= 0);
        }
        server.stop(0);
    }

    @Test
    public void versionTokenInstallApkAndUnknownCalls() throws Exception {
        assertEquals("success stand-in core 0", call("version", null));
        assertEquals("success null", call("fcmToken", null));
        // Unknown method names reply notImplemented.
        assertEquals("notImplemented", call("nope", null));
        // An empty path fails with bad_args, and a missing file fails with install and the path.
        assertEquals("error bad_args path пустой", call("installApk", Map.of("path", "")));
        assertEquals("error install APK не найден: /no/such.apk", call("installApk", Map.of("path", "/no/such.apk")));
        // A temp file lies outside every root the file provider is configured with, and the
        // provider's own error message is passed through.
        File outside = File.createTempFile("app", ".apk");
        assertTrue(call("installApk", Map.of("path", outside.getPath()))
                .startsWith("error install Failed to find configured root that contains "));

        // An APK under files/updates maps to the content URI below; registering an installer for
        // that exact view intent lets the start succeed.
        File apk = new File(app.getFilesDir(), "updates/new.apk");
        apk.getParentFile().mkdirs();
        Files.writeString(apk.toPath(), "apk");
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                android.net.Uri.parse("content://su.lanvafen.lanvafen_mobile.fileprovider/files/updates/new.apk"),
                "application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, installer);
        assertEquals("success true", call("installApk", Map.of("path", apk.getPath())));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(view.getData(), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The started intent must grant read access to the URI so that the installer can open the
        // file.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
