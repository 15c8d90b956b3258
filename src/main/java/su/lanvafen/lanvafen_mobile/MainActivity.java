package su.lanvafen.lanvafen_mobile;

import A0.VpnMethodHandler;

import B3.o_2;

import E2.VpnResultCallback;

import N2.BaseActivity;

import Y2.DeepLinkHandler;

import android.content.Intent;
import android.net.Uri;

import v3.g_2;

// диплинк уходит обработчику, а пока его нет — откладывается в pendingLink;
// результат запроса с кодом 7101 отдаётся ожидающему коллбэку.
public final class MainActivity extends BaseActivity {

    public VpnMethodHandler vpnRequest;
    public DeepLinkHandler deepLinkHandler;
    public String pendingLink;

    /**
     * A link that arrives before deepLinkHandler exists is kept in pendingLink; only the latest is
     * kept, so a second early link replaces the first.
     */
    public final void handleIncomingDeepLink(Intent intent) {
        Uri data;
        String link;
        if (intent == null || (data = intent.getData()) == null || (link = data.toString()) == null) {
            link = "";
        }
        if (o_2.e(link)) {
            return;
        }
        if (deepLinkHandler == null) {
            pendingLink = link;
        } else {
            deepLinkHandler.handle(link);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        VpnMethodHandler handler = vpnRequest;
        // Only request 7101, and only while vpnRequest is set, is consumed here. The callback gets
        // true only for RESULT_OK (-1) and is cleared, so it fires at most once per request.
        if (handler != null && requestCode == 7101) {
            VpnResultCallback cb = (VpnResultCallback) handler.callback;
            if (cb != null) {
                cb.onResult(resultCode == -1);
            }
            handler.callback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        g_2.e("intent", intent);
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this newest intent, not the one that first
        // launched the activity.
        setIntent(intent);
        handleIncomingDeepLink(intent);
    }
}
