/*
 * Wraps the result of a computation as either a value or the exception it threw.
 */
package com.garvelin.library.utilities

sealed class LoadResult<out T> {
    data class Success<T>(val result: T): LoadResult<T>()
    data class Failure<T>(val exception: Exception): LoadResult<T>()

    companion object {
        /**
         * Only Exception is caught, so an Error thrown by the block still reaches the caller.
         */
        fun <T> create(block: () -> T): LoadResult<T> {
            return try {
                val result = block()
                Success(result)
            } catch (ex: Exception) {
                Failure(ex)
            }
        }
    }

}
