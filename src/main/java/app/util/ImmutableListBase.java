package app.util;

import java.util.AbstractList;

/** A read-only list. */
public abstract class ImmutableListBase extends AbstractList {
    /** Copies the elements into dst from index 0 and returns how many were copied. */
    public int copyIntoArray(Object[] dst) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }
}
