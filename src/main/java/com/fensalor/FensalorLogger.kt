package com.fensalor

import android.util.Log
import timber.log.Timber

/**
 * Every message goes out through Timber with the FENSALOR_TAG prefix, so nothing is printed unless
 * a Timber tree is planted.
 */
object FensalorLogger {
    private const val FENSALOR_TAG = "FENSALOR_LOG"

    /**
     * JvmStatic lets Java callers use FensalorLogger.log without the INSTANCE field. Levels are
     * android.util.Log constants; any other value, such as VERBOSE or ASSERT, is logged at debug.
     */
    @JvmStatic
    fun log(level: Int, message: String) {
        when (level) {
            Log.ERROR -> e(message)
            Log.INFO -> i(message)
            Log.WARN -> w(message)
            Log.DEBUG -> d(message)
            else -> d(message)
        }
    }

    /**
     * The throwable overload is used only when one is attached, so its stack trace is printed with
     * the "FENSALOR_LOG: message" line.
     */
    private fun printToLog(message: LogMessage) {
        when (message) {
            is LogMessage.Debug -> {
                message.throwable?.let { Timber.d(it, "%s: %s", FENSALOR_TAG, message.message) } ?: Timber.d("%s: %s", FENSALOR_TAG, message.message)
            }

            is LogMessage.Error -> {
                message.throwable?.let { Timber.e(it, "%s: %s", FENSALOR_TAG, message.message) } ?: Timber.e("%s: %s", FENSALOR_TAG, message.message)
            }

            is LogMessage.Warning -> {
                message.throwable?.let { Timber.w(it, "%s: %s", FENSALOR_TAG, message.message) } ?: Timber.w("%s: %s", FENSALOR_TAG, message.message)
            }

            is LogMessage.Information -> {
                message.throwable?.let { Timber.i(it, "%s: %s", FENSALOR_TAG, message.message) } ?: Timber.i("%s: %s", FENSALOR_TAG, message.message)
            }
        }
    }


    /**
     * Logs a formatted debug message through [Timber]
     */
    fun d(
        message: String,
        vararg args: Any?
    ) {
        // message is a format string filled from args, for example d("mtu %d", 23) logs "mtu 23".
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Debug(message = resultMessage))
    }

    /**
     * Logs a formatted error message through [Timber]
     */
    fun e(
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Error(message = resultMessage))
    }

    /**
     * Logs a formatted info message through [Timber]
     */
    fun i(
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Information(message = resultMessage))
    }

    /**
     * Logs a formatted warning message through [Timber]
     */
    fun w(
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Warning(message = resultMessage))
    }

    /**
     * Logs a formatted debug message with a throwable through [Timber]
     */
    fun d(
        throwable: Throwable,
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Debug(message = resultMessage, throwable = throwable))
    }

    /**
     * Logs a formatted error message with a throwable through [Timber]
     */
    fun e(
        throwable: Throwable,
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Error(message = resultMessage, throwable = throwable))
    }

    /**
     * Logs a formatted info message with a throwable through [Timber]
     */
    fun i(
        throwable: Throwable,
        message: String,
        vararg args: Any?
    ) {
        val resultMessage = if (args.isEmpty()) message else String.format(message, *args)
        printToLog(LogMessage.Information(message = resultMessage, throwable = throwable))
    }
}
