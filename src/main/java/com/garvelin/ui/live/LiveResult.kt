package com.garvelin.ui.live

/**
 * Loading is a single object, so it matches by identity. Success and Failure carry their payload.
 */
sealed class LiveResult {
    object Loading : LiveResult()

    data class Success<D>(val data: D) : LiveResult()

    data class Failure(val error: Throwable) : LiveResult()
}
