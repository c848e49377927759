/*
 * Provides filter and map helpers that walk a collection once, in its iteration order, and return
 * a new ArrayList without changing the input.
 */
package com.garvelin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Filter and map over collections, returning new lists in iteration order.
 */
public final class CollectionUtility {

    public interface Predicate<T> {
        boolean apply(T item);
    }

    public interface Mapper<T, R> {
        R map(T item);
    }

    private CollectionUtility() {
    }

    public static <T> List<T> filter(Collection<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T, R> List<R> map(Collection<T> items, Mapper<T, R> mapper) {
        // The list is presized to the input count because map yields exactly one element per item,
        // including any null the mapper returns.
        List<R> result = new ArrayList<>(items.size());
        for (T item : items) {
            result.add(mapper.map(item));
        }
        return result;
    }
}
