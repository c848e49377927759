/*
 * Holds the dedicated thread and coroutine dispatcher used for one device's GATT work, in one of
 * two shapes; close() releases whichever resource that shape owns.
 */
package com.fensalor.ble

import android.os.HandlerThread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher

sealed class FensalorGattThreading {
  abstract val dispatcher: CoroutineDispatcher

  fun close() {
    when (this) {
      is SingleThreadContext -> dispatcher.close()
      is Handler -> thread.quit()
    }
  }

  /**
   * Keeps the thread so close() can quit the looper the dispatcher posts to.
   */
  data class Handler(
    val thread: HandlerThread,
    val handler: android.os.Handler,
    override val dispatcher: CoroutineDispatcher,
  ) : FensalorGattThreading()

  data class SingleThreadContext(
    override val dispatcher: ExecutorCoroutineDispatcher,
  ) : FensalorGattThreading()
}
