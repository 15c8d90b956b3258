/*
 * Lazily maps a Kotlin Sequence through a Function1: each iterator wraps a fresh source iterator,
 * and the transform runs only inside next(), once per element taken.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/** The elements of the source, each through the transform. */
public final class MappedSequence implements Sequence {
    public final Sequence source;
    public final Function1 transform;

    public MappedSequence(Sequence source, Function1 transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public Iterator iterator() {
        Iterator elements = source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return elements.hasNext();
            }

            @Override
            public Object next() {
                // Nothing is cached, so every pass over the sequence runs the transform again for
                // each element.
                return transform.invoke(elements.next());
            }
        };
    }
}
