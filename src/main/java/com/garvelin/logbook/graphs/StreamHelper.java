/*
 * Static helper that returns a sequential stream over a given list.
 */
package com.garvelin.logbook.graphs;

import java.util.List;
import java.util.stream.Stream;

public abstract class StreamHelper {
    public static <T> Stream<T> streamOf(final List<T> list) {
        return list.stream();
    }
}
