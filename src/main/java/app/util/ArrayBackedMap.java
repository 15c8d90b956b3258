package app.util;

/** A read-only map whose keys and values alternate in one array: key i at 2i, its value at 2i + 1. */
public final class ArrayBackedMap {
    public final transient Object[] alternatingKeysAndValues;
    public final transient int entryCount;

    public ArrayBackedMap(Object[] alternatingKeysAndValues, int entryCount) {
        this.alternatingKeysAndValues = alternatingKeysAndValues;
        this.entryCount = entryCount;
    }

    /** The value of the key, or null when the key is null or absent. */
    public Object get(Object key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < entryCount; i++) {
            if (key.equals(alternatingKeysAndValues[2 * i])) {
                return alternatingKeysAndValues[2 * i + 1];
            }
        }
        return null;
    }
}
