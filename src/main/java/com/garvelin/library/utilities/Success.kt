/*
 * Wraps a loaded value of type T as a successful LoadResult.
 */
package com.garvelin.library.utilities

data class Success<out T>(val data: T): LoadResult<T>()
