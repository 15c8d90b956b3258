package objects;

import java.util.Objects;

public abstract class ObjectEquality {
    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
