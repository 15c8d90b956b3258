package collections;

import java.util.Collections;
import java.util.List;

public abstract class ListSorting {
    /** Sorts the list in place, in the elements' natural order. */
    public static void sort(List list) {
        Collections.sort(list);
    }
}
