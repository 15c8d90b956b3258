import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import su.lanvafen.lanvafen_mobile.MainActivity;
import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService;

/**
 * The session example, not a test: it plays the Dart side and the user against MainActivity under
 * Robolectric, as the host would, and prints every reply and event. A session file holds lines of
 * call METHOD [JSON-ARGS], listen CHANNEL, result REQUEST RESULT, deeplink URI, boot, revoke,
 * network wifi|cell|eth ID, network lost ID and wait MS; # starts a comment.
 * Run: mvn -q test -Dtest=SessionExample -Dsession=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, Network> networks = new HashMap<>();
    private ActivityController<MainActivity> activity;
    private int startId;

    @Test
    public void play() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        DartExecutor dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.toDart = (channel, event) -> System.out.println("event " + channel + " " + show(codec.decodeEnvelope(event)));
        for (String line : Files.readAllLines(Path.of(System.getProperty("session", "example/session.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] word = line.trim().split("\\s+", 3);
            switch (word[0]) {
                case "call":
                    call(dart, "vpn", word[1], word.length > 2 ? plain(new JSONTokener(word[2]).nextValue()) : null);
                    break;
                case "listen":
                    call(dart, word[1], "listen", null);
                    break;
                case "result":
                    int request = Integer.parseInt(word[1]);
                    int result = Integer.parseInt(word[2]);
                    shadowOf(activity.get()).getNextStartedActivityForResult();
                    if (request == 7101 && result == -1) {
                        ShadowVpnService.setPrepareResult(null);
                    }
                    activity.get().onActivityResult(request, result, null);
                    break;
                case "deeplink":
                    activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(word[1])));
                    break;
                case "boot":
                    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                case "revoke":
                    ((LanvaFenService) services.get(LanvaFenService.class).get()).onRevoke();
                    break;
                case "network":
                    network(word[1], Integer.parseInt(word[2]));
                    break;
                case "wait":
                    for (long waited = 0; waited < Long.parseLong(word[1]); waited += 100) {
                        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                        settle();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown line: " + line);
            }
            settle();
        }
    }

    /** Sends a method call from the Dart side and waits for its reply unless a dialog awaits the user. */
    private void call(DartExecutor dart, String channel, String method, Object arguments) throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        dart.handleMessageFromDart(channel, codec.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            answered.set(true);
            System.out.println(method + " -> " + reply(reply));
        });
        long deadline = System.currentTimeMillis() + 15000;
        while (!answered.get() && System.currentTimeMillis() < deadline
                && shadowOf(activity.get()).peekNextStartedActivityForResult() == null) {
            settle();
            Thread.sleep(10);
        }
    }

    private String reply(ByteBuffer reply) {
        if (reply == null) {
            return "notImplemented";
        }
        try {
            return "success " + show(codec.decodeEnvelope(reply));
        } catch (FlutterException e) {
            return "error " + e.code + " " + e.getMessage();
        }
    }

    /** The host makes a network (transport wifi, cell or eth) the default one, or loses it. */
    private void network(String transport, int id) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (transport.equals("lost")) {
            Network lost = networks.remove(id);
            shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onLost(lost));
            return;
        }
        Network network = ShadowNetwork.newInstance(id);
        networks.put(id, network);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        int type = transport.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI
                : transport.equals("cell") ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_ETHERNET;
        shadowOf(capabilities).addTransportType(type);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
    }

    /** Starts the services the app asked for, lets their executor and the main looper run, until all is quiet. */
    private void settle() throws Exception {
        while (true) {
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                if (service.get() instanceof LanvaFenService vpn && !vpn.executor.isShutdown()) {
                    vpn.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
                }
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    it.remove();
                }
            }
            if (!started && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private static Object plain(Object json) {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            object.keys().forEachRemaining(key -> map.put(key, plain(object.opt(key))));
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static String show(Object value) {
        if (value instanceof byte[] bytes) {
            return "<" + bytes.length + " bytes>";
        }
        if (value instanceof Map<?, ?> map) {
            List<String> entries = new ArrayList<>();
            map.forEach((key, item) -> entries.add(key + "=" + show(item)));
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(item -> items.add(show(item)));
            return items.toString();
        }
        return String.valueOf(value);
    }
}
