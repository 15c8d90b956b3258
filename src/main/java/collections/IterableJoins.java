package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class IterableJoins {
    /**
     * Joins the elements with the separator between prefix and postfix, each element through the
     * transform if one is given. As in Kotlin's default-argument mask, bit 0 set means the
     * separator ", ", bit 1 the prefix "", bit 2 the postfix "" and bit 5 no transform.
     */
    public static String joinToString(Iterable elements, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(elements,
                (mask & 1) != 0 ? ", " : separator,
                (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix,
                -1, "...",
                (mask & 32) != 0 ? null : transform);
    }

    /** The elements without repeats, in first-seen order. */
    public static List distinct(Iterable elements) {
        return CollectionsKt.distinct(elements);
    }
}
