package ordering;

import java.util.Comparator;
import java.util.Map;

/** Orders the app entries of the app list by label, ignoring case. */
public final class EntryComparator implements Comparator<Map> {
    @Override
    public int compare(Map a, Map b) {
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.get("label")), String.valueOf(b.get("label")));
    }
}
