/*
 * Walks the tags set in a ByteFlagSet, using the list getSetTags returned when the iterator was
 * built, and hands each one back through an unchecked cast to T; removal is not supported.
 */
package com.sylavex;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class FlagIterator<T> implements Iterator<T> {
    private ByteFlagSet flags;
    private List<DataTag> items;
    private int index;

    FlagIterator(ByteFlagSet flags) {
        this.flags = flags;
        this.index = 0;
        this.items = flags.getSetTags();
    }

    @Override
    public final boolean hasNext() {
        return index < items.size();
    }

    @Override
    @SuppressWarnings("unchecked" )
    public final T next() {
        // Running past the end throws NoSuchElementException.
        if (index >= items.size()) {
            throw new NoSuchElementException();
        }

        return (T) items.get(index++);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
