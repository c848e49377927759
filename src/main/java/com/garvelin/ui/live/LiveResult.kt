/*
 * Holds the three states a load emits: loading, the loaded data, or a thrown error.
 */
package com.garvelin.ui.live

sealed class LiveResult<out D> {
    object Loading : LiveResult<Nothing>()

    data class Success<D>(val data: D) : LiveResult<D>()

    data class Failure(val error: Throwable) : LiveResult<Nothing>()
}
