/*
 * Runs a suspendable task with vararg parameters and returns a fallback value when it throws,
 * unless the exception's class is listed for rethrow.
 */
package com.garvelin.networking.retrofit2

/**
 * A task that is executed as a suspend function
 */
interface SuspendTask<R, P> {
    suspend fun execute(vararg params: P): R
}

suspend fun <R, P> SuspendTask<R, P>.executeHandled(defaultResult: R, vararg params: P): R {
    return executeHandledWithRethrow(defaultResult, arrayOf<Class<out Exception>>(), *params)
}

suspend fun <R, P> SuspendTask<R, P>.executeHandledWithRethrow(
    defaultResult: R,
    rethrownExceptions: Array<Class<out Exception>>,
    vararg params: P
): R {
    try {
        return execute(*params)
    } catch (e: Exception) {
        for (rethrownException in rethrownExceptions) {
            // Classes must match exactly, so a subclass of a listed class is swallowed and
            // defaultResult is returned.
            if (rethrownException == e.javaClass) {
                throw e
            }
        }
        return defaultResult
    }
}
