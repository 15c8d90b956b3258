package collections;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayViews {
    /** A fixed-size list view of the array. */
    public static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}
