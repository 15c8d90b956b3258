/*
 * Read-only key set view that ties a map to a list of its keys. Iteration and array copying come
 * from the list. contains looks the key up in the map, and size reports the map's entry count, so
 * the list and the map must describe the same keys.
 */
package app.util;

import java.util.Iterator;

public final class ArrayBackedMapKeySet extends ImmutableCollectionBase {
    public final transient ImmutableArrayList list;
    public final transient ArrayBackedMap map;

    public ArrayBackedMapKeySet(ArrayBackedMap map, ImmutableArrayList list) {
        this.map = map;
        this.list = list;
    }

    @Override
    public final int copyIntoArray(Object[] dst) {
        return this.list.copyIntoArray(dst);
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.get(obj) != null;
    }

    @Override
    public final Iterator iterator() {
        return this.list.listIterator(0);
    }

    @Override
    public final int size() {
        return this.map.entryCount;
    }
}
