// Stand-in for the VPN device (Robolectric's VpnService.Builder has none, and its address
// parsing is Android-only): a Robolectric shadow. Addresses are parsed on the JVM, apps are
// checked against the package manager, and establish() gives the read end of a pipe as the tun, or
// null while the app holds no VPN consent, as the platform does. A test may make it refuse IPv6.
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration of the last tun established. */
    public static VpnConfig lastConfig;
    /** Set by a test: the device takes no IPv6 address. */
    public static boolean refuseIpv6;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        if (refuseIpv6 && address.contains(":")) {
            throw new IllegalArgumentException("IPv6 is not supported");
        }
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service()) != null) {
            return null;
        }
        lastConfig = ReflectionHelpers.getField(builder, "mConfig");
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }

    @Resetter
    public static void reset() {
        lastConfig = null;
        refuseIpv6 = false;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }

    private static InetAddress numeric(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
