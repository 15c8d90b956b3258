// Stand-in for the Xray core library's entry points (the native libv2ray core is not available
// here). measureOutboundDelay times a direct GET of the URL, as no outbound can be dialled; like
// the core, it fails when the first outbound is bound to an interface this machine lacks.
package libv2ray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Libv2ray {
    public static void initCoreEnv(String assetPath, String key) {
    }

    public static String checkVersionX() {
        return "stand-in core 0";
    }

    public static CoreController newCoreController(CoreCallbackHandler callback) {
        return new CoreController(callback);
    }

    public static long measureOutboundDelay(String config, String url) {
        long start = System.nanoTime();
        try {
            JSONObject outbound = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0);
            JSONObject stream = outbound.optJSONObject("streamSettings");
            JSONObject sockopt = stream == null ? null : stream.optJSONObject("sockopt");
            String bound = sockopt == null ? "" : sockopt.optString("interface");
            if (!bound.isEmpty() && NetworkInterface.getByName(bound) == null) {
                throw new IllegalStateException("dial: no interface " + bound);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 400) {
                throw new IllegalStateException("status " + code);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
