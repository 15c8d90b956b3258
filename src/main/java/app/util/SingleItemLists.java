/*
 * Wraps one item, null included, in an immutable list of size one.
 */
package app.util;

import java.util.Collections;
import java.util.List;

public abstract class SingleItemLists {
    public static List of(Object item) {
        return Collections.singletonList(item);
    }
}
