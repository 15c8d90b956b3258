package session;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session example, not a test: it plays a session file against MainActivity through the Host
 * and prints every reply and event. Lines: call METHOD [JSON-ARGS], listen CHANNEL,
 * result REQUEST RESULT, deeplink URI, boot, revoke, network wifi|cell|eth ID, network lost ID,
 * wait MS; # starts a comment.
 * Run: mvn -q test -Dtest=SessionExample -Dsurefire.failIfNoSpecifiedTests=false -Dsession=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    @Test
    public void play() throws Exception {
        Host host = new Host();
        host.out = System.out::println;
        for (String line : Files.readAllLines(Path.of(System.getProperty("session", "example/session.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] word = line.trim().split("\\s+", 3);
            switch (word[0]) {
                case "call" -> host.call(word[1], word.length > 2 ? plain(new JSONTokener(word[2]).nextValue()) : null);
                case "listen" -> host.call(word[1], "listen", null);
                case "result" -> host.result(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                case "deeplink" -> host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(word[1])));
                case "boot" -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                case "revoke" -> host.vpn().onRevoke();
                case "network" -> host.network(word[1], Integer.parseInt(word[2]));
                case "wait" -> host.waitMs(Long.parseLong(word[1]));
                default -> throw new IllegalArgumentException("Unknown line: " + line);
            }
            host.settle();
        }
    }

    /** A JSON value as the Dart side's codec would hand it over: maps, lists and plain values. */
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
}
