/*
 * Bridges the Flutter UI to the VPN service and to incoming links. configureFlutterEngine wires
 * one method channel and two event channels. handleIncomingDeepLink is reached from it for the
 * launch intent and from onNewIntent for later intents. It either sends the link to the open
 * deeplink stream or parks it in pendingLink until onListen drains it. The VPN consent result
 * arrives in onActivityResult and goes to the MethodChannel.Result kept in VpnMethodHandler's
 * pending field.
 */
package su.lanvafen.lanvafen_mobile;

import android.content.Intent;
import android.net.Uri;

import app.vpn.core.VpnState;

import checks.NullChecks;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import plugin.vpn.VpnMethodHandler;

import text.StringChecks;

// диплинк уходит обработчику, а пока его нет — откладывается в pendingLink;
// результат запроса с кодом 7101 отдаётся ожидающему коллбэку.
public final class MainActivity extends FlutterActivity {

    public VpnMethodHandler vpnRequest;
    public EventChannel.EventSink deepLinkHandler;
    /**
     * Holds at most one link: a second link that arrives before the Dart side listens overwrites
     * the first.
     */
    public String pendingLink;

    public final void handleIncomingDeepLink(Intent intent) {
        Uri data;
        String link;
        // A null intent, missing data or a null string all become the empty string, which the
        // blank check then drops.
        if (intent == null || (data = intent.getData()) == null || (link = data.toString()) == null) {
            link = "";
        }
        if (StringChecks.isBlank(link)) {
            return;
        }
        if (deepLinkHandler == null) {
            pendingLink = link;
        } else {
            deepLinkHandler.success(link);
        }
    }

    /**
     * Joins the Dart side: method calls on "vpn" go to the VpnMethodHandler, "vpn/events" streams
     * the VPN state (the current status first) and "deeplink" streams links, the pending one
     * first. The launch intent's link is handled like a later one.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        vpnRequest = new VpnMethodHandler(this);
        new MethodChannel(messenger, "vpn").setMethodCallHandler(vpnRequest);
        new EventChannel(messenger, "vpn/events").setStreamHandler(new EventChannel.StreamHandler() {
            private EventChannel.EventSink sink;

            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                sink = events;
                events.success(VpnState.currentStatus());
                VpnState.listeners.add(events);
            }

            @Override
            public void onCancel(Object arguments) {
                VpnState.listeners.remove(sink);
            }
        });
        new EventChannel(messenger, "deeplink").setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                deepLinkHandler = events;
                if (pendingLink != null) {
                    events.success(pendingLink);
                    pendingLink = null;
                }
            }

            @Override
            public void onCancel(Object arguments) {
                deepLinkHandler = null;
            }
        });
        // Runs after both streams are registered, so a launch link is either sent at once or kept
        // in pendingLink until a listener attaches.
        handleIncomingDeepLink(getIntent());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        VpnMethodHandler handler = vpnRequest;
        // Only the VPN-prepare request is consumed here; every other request code falls through to
        // FlutterActivity.
        if (handler != null && requestCode == VpnMethodHandler.REQ_PREPARE) {
            MethodChannel.Result cb = handler.pending;
            if (cb != null) {
                // The Dart call resolves to true only for RESULT_OK, so a cancelled consent dialog
                // yields false; pending is cleared either way so the callback is never answered
                // twice.
                cb.success(resultCode == RESULT_OK);
            }
            handler.pending = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        NullChecks.parameterNotNull("intent", intent);
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        handleIncomingDeepLink(intent);
    }
}
