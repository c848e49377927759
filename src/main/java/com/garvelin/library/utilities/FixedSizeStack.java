/*
 * An insertion-ordered map with rising integer keys that drops its oldest entry whenever it grows
 * past the given size.
 */
package com.garvelin.library.utilities;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

class FixedSizeStack<T> extends LinkedHashMap<Integer, T> {
    private final int mSize;
    private int mNextKey;
    public FixedSizeStack(int size) {
        super(size);
        mSize = size;
    }

    public Collection<T> getAllElements() {
        return this.values();
    }

    public void push(T element) {
        // Keys start at 1; with size 2, pushing a, b, c evicts a, leaving b and c.
        put(++mNextKey, element);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Integer, T> eldest) {
        return size() > mSize;
    }
}
