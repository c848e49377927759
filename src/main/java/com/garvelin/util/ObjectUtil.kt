/*
 * Starts at 1 and folds each value in as sum*37 plus its hash, with null as 0; with no values it
 * returns 0.
 */
package com.garvelin.util

object ObjectUtil {
    @JvmStatic
    fun hash(vararg values: Any?): Int =
        when (values.isEmpty()) {
            true -> 0
            false ->
                values.fold(1) { sum, e ->
                    sum * 37 + (e?.hashCode() ?: 0)
                }
        }
}
