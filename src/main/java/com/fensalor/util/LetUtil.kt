/*
 * Runs block only when both arguments are non-null; otherwise returns null without calling it.
 */
package com.fensalor.util

inline fun <T1, T2, R> letTwo(
    first: T1?,
    second: T2?,
    block: (T1, T2) -> R
): R? {
    return if (first != null && second != null){
        block(first, second)
    } else {
        null
    }
}
