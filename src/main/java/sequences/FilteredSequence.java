/*
 * Filters a Kotlin Sequence lazily: nothing runs until iteration, each iterator walks the source
 * afresh, and it keeps elements whose predicate result equals keepWhen, so false keeps the
 * rejected ones.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/** The elements of the source for which the predicate answers keepWhen. */
public final class FilteredSequence implements Sequence {
    public final Sequence source;
    public final boolean keepWhen;
    public final Function1 predicate;

    public FilteredSequence(Sequence source, boolean keepWhen, Function1 predicate) {
        this.source = source;
        this.keepWhen = keepWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator iterator() {
        return new FilteredSequenceIterator(this);
    }
}
