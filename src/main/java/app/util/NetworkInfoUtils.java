/*
 * Builds short labels for Android networks and picks a preferred interface name. describeNetwork
 * sorts a network by transport, using the active network when none is passed. For wifi it
 * fingerprints the network by its SSID, cleaned by normalizeSsid, or otherwise by its sorted
 * routes and distinct DNS servers. Either way the label carries a digest from hashString, not the
 * raw text. findBestInterfaceName scans all networks on its own and returns the interface name of
 * the highest-ranked eligible one. Every method is static and keeps no state between calls.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import checks.NullChecks;
import collections.ArrayViews;
import collections.EmptyLists;
import collections.IterableJoins;
import collections.ListSorting;
import lambdas.IndexedLambda;
import sequences.FilteredSequence;
import sequences.FilteredSequenceIterator;
import sequences.IterableSequence;
import sequences.MappedSequence;
import strings.StringConcat;
import text.CharsetConstants;
import text.ElementAppender;
import text.StringChecks;
import tuples.ValuePair;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class NetworkInfoUtils {
    /**
     * Returns one of these labels: unknown when there is no ConnectivityManager; none when there
     * is no network or no capabilities; wifi:s: or wifi:n: followed by a hash; plain wifi; cell:
     * followed by an operator id; eth; or other.
     */
    public static String describeNetwork(Context context, Network maybeNetwork) throws IOException, NoSuchAlgorithmException {
        NullChecks.parameterNotNull("context", context);
        Object systemService = context.getSystemService(ConnectivityManager.class);
        // str keeps the value unknown only for the early return when the ConnectivityManager
        // lookup fails; the cellular branch overwrites it.
        String str = "unknown";
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (connectivityManager == null) {
            return str;
        }
        // A null argument means the currently active network. If there is no active network, the
        // result is none rather than unknown.
        if (maybeNetwork == null) {
            maybeNetwork = connectivityManager.getActiveNetwork();
            if (maybeNetwork == null) {
                return "none";
            }
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(maybeNetwork);
        if (capabilities == null) {
            return "none";
        }
        // Transports are checked in order: wifi (1), then cellular (0), then ethernet (3). A
        // network that reports several transports gets the label of the first match.
        if (capabilities.hasTransport(1)) {
            String ssid = null;

            // WifiInfo from getTransportInfo is read only on API 29 and later. Older devices, or a
            // null SSID, fall through to the WifiManager lookup below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                TransportInfo transportInfo = capabilities.getTransportInfo();
                WifiInfo wifiInfo = transportInfo instanceof WifiInfo ? (WifiInfo) transportInfo : null;

                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                }
            }

            String normalizedSsid = normalizeSsid(ssid);
            if (normalizedSsid == null) {
                // Any Throwable from the WifiManager path leaves the SSID null, so the route
                // fingerprint is tried next.
                try {
                    Object systemService2 = context.getApplicationContext().getSystemService(WifiManager.class);
                    WifiManager wifiManager = systemService2 instanceof WifiManager ? (WifiManager) systemService2 : null;
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        normalizedSsid = normalizeSsid(wifiInfo != null ? wifiInfo.getSSID() : null);
                    } else {
                        normalizedSsid = null;
                    }
                } catch (Throwable ignored) {
                    normalizedSsid = null;
                }
            }

            // For example, an SSID reported as "Home" normalizes to home, and the label becomes
            // wifi:s: followed by hashString("home").
            if (normalizedSsid != null) {
                return StringConcat.concat("wifi:s:", hashString(normalizedSsid));
            }
            LinkProperties linkProperties = connectivityManager.getLinkProperties(maybeNetwork);
            if (linkProperties != null) {
                List<RouteInfo> routes = linkProperties.getRoutes();
                NullChecks.expressionNotNull("getRoutes(...)", routes);
                // Routes pass through a filter/map pipeline; the results are sorted and joined.
                IterableSequence routeSequence = new IterableSequence(2, routes);
                FilteredSequence filteredRoutes = new FilteredSequence(routeSequence, true, new IndexedLambda(6));
                MappedSequence mappedRoutes = new MappedSequence(filteredRoutes, new IndexedLambda(7));
                FilteredSequence remainingRoutes = new FilteredSequence(mappedRoutes, false, new IndexedLambda(2));
                FilteredSequence routeStrings = new FilteredSequence(remainingRoutes, true, new IndexedLambda(8));

                StringBuilder sb = new StringBuilder();
                ((Appendable) sb).append((CharSequence) "");
                ArrayList routeDestStrings = new ArrayList<>();
                FilteredSequenceIterator it = new FilteredSequenceIterator(routeStrings);
                while (it.hasNext()) {
                    routeDestStrings.add(it.next());
                }

                // Sorting after collection makes the joined string independent of the order in
                // which getRoutes lists the routes, so the same route set always gives the same
                // hash.
                ListSorting.sort(routeDestStrings);
                int count = 0;
                for (Object obj2 : routeDestStrings) {
                    // count is 1-based after the increment, so commas go only between items: r1,
                    // r2 and r3 become r1,r2,r3.
                    if (++count > 1) {
                        ((Appendable) sb).append((CharSequence) ",");
                    }

                    ElementAppender.appendElement(sb, obj2, null);
                }

                ((Appendable) sb).append((CharSequence) "");
                String routesStr = sb.toString();
                Iterable<InetAddress> dnsServers = linkProperties.getDnsServers();
                NullChecks.expressionNotNull("getDnsServers(...)", dnsServers);
                // A DNS server is kept only when its getHostAddress is non-null and not blank.
                // Duplicates are removed by distinct before the addresses are joined with commas.
                ArrayList dnsStrings = new ArrayList();
                for (InetAddress inetAddress : dnsServers) {
                    String hostAddress = inetAddress.getHostAddress();
                    if (hostAddress != null) {
                        dnsStrings.add(hostAddress);
                    }
                }

                ArrayList ipDnsStrings = new ArrayList();
                for (Object o : dnsStrings) {
                    if (!StringChecks.isBlank((String) o)) {
                        ipDnsStrings.add(o);
                    }
                }

                // For example, routes r1,r2 and DNS servers d1, d1 give the parts r1,r2 and d1.
                // The next loop drops empty parts, so a missing half leaves no stray separator.
                Iterable parts = ArrayViews.asList(new String[]{routesStr, IterableJoins.joinToString(IterableJoins.distinct(ipDnsStrings), ",", null, null, null, 62)});
                ArrayList nonBlank = new ArrayList();
                for (Object obj3 : parts) {
                    if (((String) obj3).length() > 0) {
                        nonBlank.add(obj3);
                    }
                }

                // The parts are joined with a vertical bar, giving r1,r2|d1. If both parts were
                // empty, the join is blank, rawConfig becomes null and the method returns the
                // plain wifi label.
                String rawConfig = IterableJoins.joinToString(nonBlank, "|", null, null, null, 62);
                if (StringChecks.isBlank(rawConfig)) {
                    rawConfig = null;
                }
                if (rawConfig != null) {
                    return StringConcat.concat("wifi:n:", hashString(rawConfig));
                }
            }

            return "wifi";
        } else if (capabilities.hasTransport(0)) {
            // The operator id defaults to empty. A missing TelephonyManager, a null operator or a
            // SecurityException therefore all give the bare label cell:.
            Object systemService3 = context.getSystemService(TelephonyManager.class);
            TelephonyManager telMgr = systemService3 instanceof TelephonyManager ? (TelephonyManager) systemService3 : null;
            String operatorId = "";
            if (telMgr != null) {
                try {
                    String op = telMgr.getNetworkOperator();
                    if (op != null) {
                        operatorId = op;
                    }
                } catch (SecurityException ignored) {}
            }
            str = "cell:".concat(operatorId);
        } else {
            // Reached only when the network is neither wifi nor cellular: ethernet gives eth, and
            // anything else gives other.
            if (capabilities.hasTransport(3)) {
                return "eth";
            }
            return "other";
        }
        return str;
    }

    /**
     * Returns the lowercased SSID, or null when the input is null, is empty after trimming and
     * unquoting, or is one of the placeholders unknown ssid, 0x or <unknown ssid>. For example, a
     * padded, quoted Cafe Net is trimmed, loses its quotes and becomes cafe net.
     */
    public static String normalizeSsid(String input) {
        String resultStr = "";
        if (input != null) {
            resultStr = StringChecks.trim(input).toString();
        }

        if (resultStr == null) {
            resultStr = "";
        }

        // The length check guards a lone quote character. It both starts and ends with a quote but
        // has length 1, so it is left as is and returned as a one-character SSID.
        if (StringChecks.startsWith(resultStr, "\"", false) && resultStr.endsWith("\"") && resultStr.length() >= 2) {
            String substring = resultStr.substring(1, resultStr.length() - 1);
            NullChecks.expressionNotNull("substring(...)", substring);
            resultStr = StringChecks.trim(substring).toString();
        }

        if (resultStr.length() != 0) {
            // Locale.ROOT makes the lowercasing independent of the device locale, so the same SSID
            // always normalizes, and hashes, the same way.
            String lowerCase = resultStr.toLowerCase(Locale.ROOT);
            NullChecks.expressionNotNull("toLowerCase(...)", lowerCase);

            // The hashCode switch only narrows the candidates. Each case still confirms the match
            // with equals, so another SSID with a colliding hash reaches break and is returned.
            switch (lowerCase.hashCode()) {
                case -1377475183:
                    if (lowerCase.equals("unknown ssid")) {
                        return null;
                    }
                    break;
                case 1608:
                    if (lowerCase.equals("0x")) {
                        return null;
                    }
                    break;
                case -20804079:
                    if (lowerCase.equals("<unknown ssid>")) {
                        return null;
                    }
                    break;
            }

            return lowerCase;
        }
        return null;
    }

    /**
     * Returns the trimmed interface name of the eligible network with the lowest priority value.
     * It returns null when there is no ConnectivityManager or when no network qualifies.
     */
    public static String findBestInterfaceName(Context context) {
        NullChecks.parameterNotNull("context", context);
        Object systemService = context.getSystemService(ConnectivityManager.class);
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;

        if (connectivityManager != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            NullChecks.expressionNotNull("getAllNetworks(...)", allNetworks);
            ArrayList mappedNetworks = new ArrayList();

            for (Network network : allNetworks) {
                ValuePair networkInfoPair = null;
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

                // A network is eligible when it has capabilities, lacks transport 4 and has
                // capability 12. On API 28 and later it must also have capability 15; older
                // devices skip that check.
                if (capabilities != null && !capabilities.hasTransport(4) && (Build.VERSION.SDK_INT < 28 || capabilities.hasCapability(15)) && capabilities.hasCapability(12)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);

                    String ifaceName = "";
                    if (linkProperties != null) {
                        String rawIfaceName = linkProperties.getInterfaceName();
                        if (rawIfaceName != null) {
                            ifaceName = StringChecks.trim(rawIfaceName).toString();
                        }
                    }

                    // An empty name is rejected, which also covers missing LinkProperties, as are
                    // names starting with tun, ppp or ipsec.
                    if (ifaceName.length() != 0 && !StringChecks.startsWith(ifaceName, "tun", false) && !StringChecks.startsWith(ifaceName, "ppp", false) && !StringChecks.startsWith(ifaceName, "ipsec", false)) {
                        // Lower value wins: wifi 0, ethernet 1, cellular 2, anything else 3.
                        int priority = capabilities.hasTransport(1) ? 0 : 1;
                        if (priority == 1) {
                            boolean isEth = capabilities.hasTransport(3);
                            // Ethernet keeps priority 1; otherwise cellular gets 2 and any other
                            // transport gets 3.
                            priority = isEth ? priority : (capabilities.hasTransport(0) ? 2 : 3);
                        }
                        networkInfoPair = new ValuePair(priority, ifaceName);
                    }
                }

                if (networkInfoPair != null) {
                    mappedNetworks.add(networkInfoPair);
                }
            }

            // This is a linear minimum search. Because the comparison is strict, the earliest
            // network in getAllNetworks order wins among equal priorities; for example, priorities
            // 2, 0, 0 select the second entry.
            Iterator it = mappedNetworks.iterator();
            ValuePair bestNetwork = null;
            if (it.hasNext()) {
                bestNetwork = (ValuePair) it.next();
                if (it.hasNext()) {
                    int minPriority = ((Number) bestNetwork.first).intValue();
                    do {
                        ValuePair candidate = (ValuePair) it.next();
                        int currentPriority = ((Number) candidate.first).intValue();
                        if (minPriority > currentPriority) {
                            bestNetwork = candidate;
                            minPriority = currentPriority;
                        }
                    } while (it.hasNext());
                }
            }

            ValuePair selectedInterface = bestNetwork;
            if (selectedInterface != null) {
                return (String) selectedInterface.second;
            }
        }
        return null;
    }

    /**
     * Hashes the input's bytes, encoded with CharsetConstants.DEFAULT, using SHA-256. Each kept
     * byte is rendered by the index-5 lambda and the results are joined with no separator.
     */
    public static String hashString(String input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        Charset charset = CharsetConstants.DEFAULT;
        byte[] inputBytes = input.getBytes(charset);
        NullChecks.expressionNotNull("getBytes(...)", inputBytes);
        byte[] hashBytes = md.digest(inputBytes);

        NullChecks.notNull(hashBytes);
        // Only the first eight digest bytes are used.
        int hashSize = 8;
        // A SHA-256 digest is 32 bytes, so with hashSize 8 this branch copies bytes until count
        // reaches 8 and then stops.
        List bytesList = hashSize < hashBytes.length ? new ArrayList(hashSize) : null;

        if (bytesList != null) {
            int count = 0;
            for (byte b : hashBytes) {
                bytesList.add(Byte.valueOf(b));
                count++;
                if (count == hashSize) break;
            }

            return IterableJoins.joinToString(bytesList, "", null, null, new IndexedLambda(5), 30);
        }

        // A digest no longer than hashSize is used whole: an empty list for zero bytes, a
        // single-item list for one byte, otherwise a copy of every byte.
        int smallLength = hashBytes.length;
        if (smallLength != 0) {
            if (smallLength != 1) {
                ArrayList smallList = new ArrayList(hashBytes.length);
                for (byte b : hashBytes) {
                    smallList.add(Byte.valueOf(b));
                }

                bytesList = smallList;
            } else {
                bytesList = SingleItemLists.of(hashBytes[0]);
            }
        } else {
            bytesList = EmptyLists.EMPTY;
        }

        return IterableJoins.joinToString(bytesList, "", null, null, new IndexedLambda(5), 30);
    }
}
