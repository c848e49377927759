/*
 * Wraps an outcome as either carried data or an integer error code.
 */
package com.fensalor.network

internal sealed class FensalorResource<T> {
    data class Success<T>(val data: T) : FensalorResource<T>()

    data class Error<T>(val errorCode: Int) : FensalorResource<T>()
}
