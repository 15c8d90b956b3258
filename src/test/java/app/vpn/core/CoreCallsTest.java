/*
 * Robolectric tests for two core calls: parsing traffic text into an uplink/downlink pair of
 * longs, and ProbeTask passing its inputs through to a callback. Each probe builds its own owner
 * from already-computed lazies, so identity checks on the forwarded maps are exact.
 */
package app.vpn.core;

import static org.junit.Assert.assertEquals;

import K.F0_2;
import K.G0_2;

import java.util.List;
import java.util.Map;

import kotlin.LazyKt;
import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import p.I_2;
import p.z_2;

@RunWith(RobolectricTestRunner.class)
public class CoreCallsTest {
    @Test
    public void parseTrafficSumsUplinkAndEverythingElse() {
        // "uplink" is matched in any letter case after any separator, and every occurrence is
        // summed: 100 + 50 = 150 up, 20 down.
        assertEquals(new Pair(150L, 20L), XrayCore.parseTraffic("uplink: 100\nDownlink=20\nproxy>>>UPLINK 50"));
        assertEquals(new Pair(0L, 0L), XrayCore.parseTraffic(null));
        assertEquals(new Pair(0L, 0L), XrayCore.parseTraffic(" \n"));
        // A number too large for a long counts as 0 instead of failing the whole parse, so the
        // downlink of 3 still comes through.
        assertEquals(new Pair(0L, 3L), XrayCore.parseTraffic("uplink 99999999999999999999 downlink 3"));
    }

    private static Object probe(boolean applies, int mode) {
        Map<String, String> streams = Map.of("s", "1");
        Map<String, String> outputs = Map.of("o", "2");
        z_2 request = new z_2();
        // Each dependency is wrapped in an already-computed Lazy, so the owner holds the exact map
        // instances that the callback then compares by identity.
        I_2 owner = new I_2(LazyKt.lazyOf(streams), LazyKt.lazyOf(outputs), LazyKt.lazyOf(new F0_2(applies)), LazyKt.lazyOf(new G0_2(mode)));
        return new ProbeTask(owner, (u.i_2) (operatingMode, settings, flag, given, extra, c, d) ->
                List.of(operatingMode, settings == null ? "none" : settings.h, given == request, c == streams, d == outputs), request, 1).invoke();
    }

    @Test
    public void probeTaskHandsTheOperatingModeAndMapsToTheTarget() {
        // When applies is false, the callback gets mode 0 and no settings; when it is true, both
        // the mode and the settings' h field equal the mode argument, whether 5, 1 or 0.
        assertEquals(List.of(0, "none", true, true, true), probe(false, 5));
        assertEquals(List.of(5, 5, true, true, true), probe(true, 5));
        assertEquals(List.of(1, 1, true, true, true), probe(true, 1));
        assertEquals(List.of(0, 0, true, true, true), probe(true, 0));
    }
}
