/*
 * Forwards each log call of the transmitter library's DexLog proxy to android.util.Log at the same
 * level, with the same tag and message.
 */
package com.garvelin.devicesync.ble.dexcom

import android.util.Log
import com.garvelin.dexcomlibrary.logger.DexLog

/**
 * Sends the transmitter library's log lines to the Android log.
 */
class BleLogs : DexLog.LogProxy {
    override fun d(tag: String, msg: String) = Log.d(tag, msg)
    override fun e(tag: String, msg: String) = Log.e(tag, msg)
    override fun i(tag: String, msg: String) = Log.i(tag, msg)
    override fun v(tag: String, msg: String) = Log.v(tag, msg)
    override fun w(tag: String, msg: String) = Log.w(tag, msg)
    /**
     * The Throwable overloads pass the exception on, so Log appends its stack trace to the
     * message.
     */
    override fun d(tag: String, msg: String, tr: Throwable) = Log.d(tag, msg, tr)
    override fun e(tag: String, msg: String, tr: Throwable) = Log.e(tag, msg, tr)
    override fun i(tag: String, msg: String, tr: Throwable) = Log.i(tag, msg, tr)
    override fun v(tag: String, msg: String, tr: Throwable) = Log.v(tag, msg, tr)
    override fun w(tag: String, msg: String, tr: Throwable) = Log.w(tag, msg, tr)
}
