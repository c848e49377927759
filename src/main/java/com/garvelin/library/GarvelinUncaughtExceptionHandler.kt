/*
 * Wraps another uncaught-exception handler. Exceptions whose class simple name is
 * CannotDeliverBroadcastException are logged and swallowed, and all others are passed to the
 * wrapped handler.
 */
package com.garvelin.library

import com.garvelin.eventlogging.EventLogging

class GarvelinUncaughtExceptionHandler(
    private val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler
) : Thread.UncaughtExceptionHandler {
    private fun shouldAbsorb(exception: Throwable): Boolean =
        when (exception::class.simpleName) {
            "CannotDeliverBroadcastException" -> {
                EventLogging.logCrashlyticsException(exception)
                true
            }
            else -> false
        }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        if (shouldAbsorb(exception)) {
            return
        }
        uncaughtExceptionHandler.uncaughtException(thread, exception)
    }
}
