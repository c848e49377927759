/*
 * Creates a new dedicated thread and dispatcher for one Bluetooth device, naming the thread from
 * the device's toString. Each call starts another thread, so the caller owns the result and must
 * call close() on it.
 */
@file:JvmName("FensalorGattThreadingKt")

package com.fensalor.ble

import android.bluetooth.BluetoothDevice
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

private fun BluetoothDevice.getThreadName() = "Gatt@${this}"

fun BluetoothDevice.threading(): FensalorGattThreading {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // start() has to come before thread.looper is read, because a HandlerThread that is not
    // started has no looper.
    val thread = HandlerThread(getThreadName()).apply { start() }
    val handler = Handler(thread.looper)
    val dispatcher = handler.asCoroutineDispatcher()
    FensalorGattThreading.Handler(thread, handler, dispatcher)
  } else {
    // Below API 26 a single-thread executor is used; FensalorGattThreading.close() shuts it down.
    FensalorGattThreading.SingleThreadContext(newSingleThreadContext(getThreadName()))
  }
}
