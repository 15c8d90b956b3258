/*
 * Adapts a Java Iterable to a Kotlin Sequence; each iterator() call delegates to the source, so
 * the sequence can be walked again whenever the source allows it.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A sequence over an iterable's elements. */
public final class IterableSequence implements Sequence {
    public final int kind;
    public final Iterable source;

    public IterableSequence(int kind, Iterable source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
