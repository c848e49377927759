/*
 * Adds a list extension that removes duplicates and caps how many elements are kept.
 */
@file:JvmName("ListUtilityKt")

package com.garvelin.library.utilities

/**
 * Keeps the first element for each key and stops once limit is reached. For example, keys a, a, b,
 * c with limit 2 keep the first a and the b.
 */
inline fun <T, K> Iterable<T>.distinctByLimit(selector: (T) -> K, limit: Int): List<T> {
    val set = LinkedHashSet<K>()
    val list = ArrayList<T>()

    for (e in this) {
        val key = selector(e)
        if (set.add(key)) {
            list.add(e)
            if (list.size == limit)
                break
        }
    }
    return list
}
