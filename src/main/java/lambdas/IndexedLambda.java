package lambdas;

import android.net.IpPrefix;
import android.net.RouteInfo;

import kotlin.jvm.functions.Function1;

/** One-argument functions selected by index. */
public final class IndexedLambda implements Function1 {
    public final int index;

    /**
     * 2 tests for null. 5 renders a byte as two lower-case hex digits. 6 keeps routes that are not
     * default routes. 7 maps a route to its destination prefix as text. 8 keeps destinations that
     * are not IPv6 link-local.
     */
    public IndexedLambda(int index) {
        this.index = index;
    }

    @Override
    public Object invoke(Object value) {
        switch (index) {
            case 2:
                return value == null;
            case 5:
                return String.format("%02x", (Byte) value);
            case 6:
                return !((RouteInfo) value).isDefaultRoute();
            case 7:
                IpPrefix destination = ((RouteInfo) value).getDestination();
                return destination == null ? null : destination.toString();
            case 8:
                return !((String) value).startsWith("fe80");
            default:
                throw new IllegalArgumentException("No lambda " + index);
        }
    }
}
