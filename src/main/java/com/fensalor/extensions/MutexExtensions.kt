/*
 * Serializes work on a Mutex with a time limit per task. queueWithTimeout takes the lock, runs the
 * block under withTimeout and releases the lock in finally, so the lock is freed before any
 * timeout is handled. On timeout it either returns a fallback or logs and rethrows. The two
 * blocking wrappers call it inside runBlocking after logging the name, the limit and whether the
 * thread is the main looper's.
 */
package com.fensalor.extensions

import android.os.Looper
import com.fensalor.FensalorLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Helper to acquire mutex with a timeout This should be used on any function that needs
 * to acquire the lock to avoid any locks that get stuck lock forever due to timeout
 */
internal suspend fun <T> Mutex.queueWithTimeout(
    action: String,
    timeout: Duration = 30.seconds,
    defaultValueOnTimeout: (() -> T?)? = null,
    block: suspend CoroutineScope.() -> T
): T? {
    return try {
        lock()
        try {
            // Cancels block and throws TimeoutCancellationException once timeout elapses.
            withTimeout(timeout, block)
        } finally {
            unlock()
        }
    } catch (e: TimeoutCancellationException) {
        // Without a fallback, the timeout propagates to the caller.
        if (defaultValueOnTimeout == null) {
            Timber.w("Timeout on: $action - $e")
            throw e
        }
        defaultValueOnTimeout.invoke()
    }
}

fun <T> Mutex.runTaskWithTimeout(
        name: String,
        timeout: Duration = 30.seconds,
        task: suspend () -> T?,
): T? {
    return runBlocking {
        FensalorLogger.i("$name\n\n" +
                "Timeout: $timeout\n" +
                "Main: ${Looper.getMainLooper() == Looper.myLooper()}")
        // With a null fallback, a timeout escapes runBlocking as an exception.
        queueWithTimeout(name, timeout, null) {
            task.invoke()
        }
    }
}

fun <T> Mutex.runTaskWithTimeoutAndDefault(
        name: String,
        defaultValue: T,
        timeout: Duration = 30.seconds,
        task: suspend () -> T?
): T? {
    return runBlocking {
        FensalorLogger.i("$name\n" +
            "Timeout: $timeout\n" +
            "Main: ${Looper.getMainLooper() == Looper.myLooper()}")
        // A timeout yields defaultValue, but a null from task still returns null.
        queueWithTimeout(name, timeout, { defaultValue }) {
            task.invoke()
        }
    }
}
