/*
 * Robolectric test of the activity's channels: a direct state call, the vpn/events stream, which
 * replays the current state on listen and then forwards changes, and the deeplink stream, which
 * delivers a link that arrived before listening as well as later ones.
 */
package su.lanvafen.lanvafen_mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import app.vpn.core.VpnState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import session.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void channelsCarryCallsStateEventsAndDeepLinks() throws Exception {
        // Static listeners and the shared state are reset first so events from earlier tests
        // cannot leak in.
        VpnState.listeners.clear();
        VpnState.setState(12, "disconnected", "", null);
        Host host = new Host(new Intent(Intent.ACTION_VIEW, Uri.parse("app://launch")));
        assertEquals("success {state=disconnected, title=}", host.call("state", null).toString());

        host.call("vpn/events", "listen", null);
        VpnState.setState(12, "connecting", "Home", "ignored");
        host.settle();
        assertEquals(List.of("vpn/events {state=disconnected, title=}",
                "vpn/events {state=connecting, title=Home, message=null, event=null}"), host.events);

        // This link arrives before anyone listens on deeplink, yet it must be delivered once
        // listening starts, ahead of the later link.
        host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://early")));
        host.call("deeplink", "listen", null);
        host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://late")));
        assertEquals(List.of("deeplink app://early", "deeplink app://late"), host.events.subList(2, 4));
    }
}
