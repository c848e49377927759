/*
 * Keeps only the list elements that a caller-supplied Predicate accepts.
 */
package com.garvelin.library.utilities

object ListUtility {

    interface Predicate<T> {
        fun apply(type: T): Boolean
    }

    /**
     * Returns a new ArrayList in the original order; the input list is left unchanged.
     */
    @JvmStatic
    fun <T> filter(target: List<T>, predicate: Predicate<T>): List<T> {
        val result = ArrayList<T>()
        for (element in target) {
            if (predicate.apply(element)) {
                result.add(element)
            }
        }
        return result
    }
}
