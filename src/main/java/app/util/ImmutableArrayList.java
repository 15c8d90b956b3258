/*
 * Read-only list over a shared Object array. It exposes length elements, reading every second slot
 * from a starting offset, and rejects null slots on access.
 */
package app.util;

import java.util.Objects;

public final class ImmutableArrayList extends ImmutableListBase {
    public final transient Object[] elements;
    public final transient int offset;
    public final transient int length;

    public ImmutableArrayList(Object[] elements, int offset, int length) {
        this.elements = elements;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        // The index must lie in [0, length) before it is mapped to a slot. For example, offset 1
        // and index 2 read slot 2+2+1 = 5.
        IndexChecks.checkIndex(index, this.length);
        // Every second slot of the backing array holds an element.
        Object obj = this.elements[index + index + this.offset];
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
