package session;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import su.lanvafen.lanvafen_mobile.MainActivity;
import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService;

/**
 * The host's part, for the session example and the tests: it launches MainActivity under
 * Robolectric, plays the Dart side over the activity's messenger, answers dialogs as the user
 * would, starts the services that the app asks Android to start (Robolectric only records them)
 * and lets the main looper and the VPN service's executor run.
 */
public final class Host {
    /** A reply from the platform side; a call that waits on the user is answered later. */
    public static final class Reply {
        public volatile boolean answered;
        public volatile Object value;
        public volatile FlutterException error;
        public volatile boolean notImplemented;

        @Override
        public String toString() {
            return !answered ? "pending" : notImplemented ? "notImplemented"
                    : error != null ? "error " + error.code + " " + error.getMessage() : "success " + show(value);
        }
    }

    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, Network> networks = new HashMap<>();
    private int startId;
    public final ActivityController<MainActivity> activity;
    public final DartExecutor dart;
    /** Every event sent to the Dart side, as "CHANNEL VALUE". */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public Consumer<String> out = line -> { };

    public Host() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Host(Intent launch) {
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
        dart.toDart = (channel, event) -> {
            String line = channel + " " + show(codec.decodeEnvelope(event));
            events.add(line);
            out.accept("event " + line);
        };
    }

    /** The Dart side's call; waits for its reply unless the call started a dialog that awaits the user. */
    public Reply call(String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        Object startedBefore = shadowOf(activity.get()).peekNextStartedActivityForResult();
        dart.handleMessageFromDart(channel, codec.encodeMethodCall(new MethodCall(method, arguments)), envelope -> {
            if (envelope == null) {
                reply.notImplemented = true;
            } else {
                try {
                    reply.value = codec.decodeEnvelope(envelope);
                } catch (FlutterException e) {
                    reply.error = e;
                }
            }
            reply.answered = true;
            out.accept(method + " -> " + reply);
        });
        long deadline = System.currentTimeMillis() + 15000;
        while (!reply.answered && System.currentTimeMillis() < deadline
                && shadowOf(activity.get()).peekNextStartedActivityForResult() == startedBefore) {
            settle();
            Thread.sleep(10);
        }
        settle();
        return reply;
    }

    public Reply call(String method, Object arguments) throws Exception {
        return call("vpn", method, arguments);
    }

    /** The user's answer to the activity started for a result; 7101 with -1 grants VPN consent. */
    public void result(int request, int result) throws Exception {
        shadowOf(activity.get()).getNextStartedActivityForResult();
        if (request == 7101 && result == -1) {
            ShadowVpnService.setPrepareResult(null);
        }
        activity.get().onActivityResult(request, result, null);
        settle();
    }

    /** Makes a network (transport wifi, cell or eth) the default one, or loses it ("lost"). */
    public void network(String transport, int id) throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (transport.equals("lost")) {
            Network lost = networks.remove(id);
            shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onLost(lost));
        } else {
            Network network = ShadowNetwork.newInstance(id);
            networks.put(id, network);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(transport.equals("wifi") ? NetworkCapabilities.TRANSPORT_WIFI
                    : transport.equals("cell") ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_ETHERNET);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
            shadowOf(manager).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
        }
        settle();
    }

    /** Lets time pass on the main looper, in steps of 100 ms. */
    public void waitMs(long ms) throws Exception {
        for (long waited = 0; waited < ms; waited += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** The running VPN service, or null. */
    public LanvaFenService vpn() {
        ServiceController<? extends Service> service = services.get(LanvaFenService.class);
        return service == null ? null : (LanvaFenService) service.get();
    }

    /** Starts the services the app asked for, lets their executor and the main looper run, until all is quiet. */
    public void settle() throws Exception {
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

    public static String show(Object value) {
        if (value instanceof byte[] bytes) {
            return "<" + bytes.length + " bytes>";
        }
        if (value instanceof Map<?, ?> map) {
            StringBuilder text = new StringBuilder("{");
            map.forEach((key, item) -> text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(show(item)));
            return text.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder text = new StringBuilder("[");
            list.forEach(item -> text.append(text.length() > 1 ? ", " : "").append(show(item)));
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }
}
