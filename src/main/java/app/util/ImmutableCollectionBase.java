package app.util;

import java.util.AbstractCollection;

/** A read-only collection. */
public abstract class ImmutableCollectionBase extends AbstractCollection {
    /** Copies the elements into dst from index 0 and returns how many were copied. */
    public abstract int copyIntoArray(Object[] dst);
}
