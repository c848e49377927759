/*
 * Chainable LoadResult handlers: onError passes a Failure's non-null error to its action,
 * onSuccess runs its action on a Success's data, and both return the receiver.
 */
@file:JvmName("DebounceKt")

package com.garvelin.library.utilities

fun <T> LoadResult<T>.onError(action: (error: Throwable) -> Unit): LoadResult<T> {
    when (this) {
        is Success -> {}
        is Failure -> this.error?.let { action(it) }
        else -> {}
    }
    return this
}

fun <T> LoadResult<T>.onSuccess(action: T.() -> Unit): LoadResult<T> {
    when (this) {
        is Success -> action(this.data)
        is Failure -> {}
        else -> {}
    }
    return this
}
