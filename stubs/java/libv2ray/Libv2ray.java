// Stand-in for the Xray core library's entry points (the native libv2ray core is not available
// here). measureOutboundDelay times a direct GET of the URL, as no outbound can be dialled.
package libv2ray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 400) {
                throw new IllegalStateException("status " + code);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
