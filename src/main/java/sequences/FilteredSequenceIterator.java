/*
 * Finds the next kept source element on demand and caches it; ready marks that lookahead as done,
 * so repeated hasNext calls neither advance the source nor rerun the predicate.
 */
package sequences;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Walks the source of a FilteredSequence, looking one kept element ahead. */
public final class FilteredSequenceIterator implements Iterator {
    private final FilteredSequence sequence;
    private final Iterator source;
    private boolean ready;
    private boolean hasItem;
    private Object item;

    public FilteredSequenceIterator(FilteredSequence sequence) {
        this.sequence = sequence;
        this.source = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        while (!ready) {
            if (!source.hasNext()) {
                ready = true;
                hasItem = false;
            } else {
                item = source.next();
                // A rejected element leaves ready false and the loop pulls another: with predicate
                // isEven and keepWhen true, source 1, 2 skips 1 and caches 2.
                ready = hasItem = (Boolean) sequence.predicate.invoke(item) == sequence.keepWhen;
            }
        }
        return hasItem;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return item;
    }
}
