/*
 * Wraps Collection.stream for raw collections. A null argument throws NullPointerException.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.util.Collection;
import java.util.stream.Stream;

public abstract class StreamUtils {

    public static Stream streamOf(Collection collection) {
        return collection.stream();
    }
}
