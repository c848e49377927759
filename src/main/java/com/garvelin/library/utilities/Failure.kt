/*
 * Failed load result carrying the error that caused it, possibly null.
 */
package com.garvelin.library.utilities

data class Failure(val error: Throwable?) : LoadResult<Nothing>()
