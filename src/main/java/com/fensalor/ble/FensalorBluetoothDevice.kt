/*
 * Manages one Bluetooth LE peripheral connection, from connecting the GATT link to closing it, and
 * starts data extraction once the link is ready. GATT callbacks are pushed into a shared event
 * flow, and a collector started in init sends each event to its handler. The live GATT handle and
 * its peripheral wrapper are held in a state flow, and every GATT call goes through
 * runGattOperation, so calls made before connecting or after closing only log a warning. The
 * expected order is connect, then connected state, then service discovery, then optional automatic
 * extraction; disconnect and close undo that order. The task mutex is shared with the peripheral
 * wrapper.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Looper

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorBluetoothGattState
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.extensions.checkBluetoothPermission
import com.fensalor.extensions.getBondText
import com.fensalor.extensions.getStateText
import com.fensalor.extensions.getStatusText
import com.fensalor.extensions.runTaskWithTimeout
import com.fensalor.extraction.FensalorExtractDeviceOperation
import com.fensalor.extraction.FensalorExtractionHandler

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex

/**
 * Depends on its collaborators being given to it rather than creating them; the dispatchers chosen
 * here decide which threads run the GATT calls, the event handling and the blocking cleanup.
 */
internal class FensalorBluetoothDevice(
  internal val bluetoothDevice: BluetoothDevice,
  internal val baseDevice: FensalorBaseDevice,
  private val connectionListener: FensalorDeviceConnectionProtocol,
  internal val context: Context,
  internal val bluetoothManager: BluetoothManager,
  internal val ioDispatcher: CoroutineContext,
  internal val mainDispatcher: CoroutineContext,
  internal val eventHandler: FensalorEventHandlerProtocol,
  internal val extractionHandler: FensalorExtractionHandler,
) : FensalorDeviceProtocol {
  /**
   * Set by disconnect before the link is dropped, so a later clean disconnect event can decide
   * whether to also close the device.
   */
  internal var closeOnDisconnect = false
  /**
   * Has no SupervisorJob and is never cancelled in the shown code, so close() can launch on it
   * after ioScope is cancelled.
   */
  private val mainScope = CoroutineScope(mainDispatcher)
  /**
   * SupervisorJob keeps one failing child, such as a failed connectGatt launch, from cancelling
   * the event collectors started in init.
   */
  internal val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher)

  /**
   * The unbounded extra buffer means emitters never suspend while collectors lag; with no
   * subscriber at all, emitted events are not kept.
   */
  internal val bluetoothEvents = MutableSharedFlow<BluetoothEvent>(
    extraBufferCapacity = Int.MAX_VALUE
  )

  override val currentDevice: FensalorDeviceConfig get() = baseDevice.currentDevice

  /**
   * Starts as Idle; connectDevice publishes GattEstablished, and close() swaps it back to Idle.
   */
  internal val bluetoothGattState: MutableStateFlow<FensalorBluetoothGattState> =
    MutableStateFlow(FensalorBluetoothGattState.Idle)

  /**
   * The callback only pushes events into bluetoothEvents, so connectGatt must receive this same
   * instance for the collectors here to see anything.
   */
  internal val bluetoothGattCallback by lazy { FensalorBluetoothGattCallback(bluetoothEvents) }

  /**
   * Created on first use; close() closes it.
   */
  internal val threading by lazy {
    bluetoothDevice.threading()
  }

  /**
   * Passed to FensalorBluetoothPeripheral too, so connect, service discovery and peripheral tasks
   * share one lock.
   */
  internal val taskMutex = Mutex()

  /**
   * Read from the current specification on every access, so a config change takes effect without
   * rebuilding this object.
   */
  internal val shouldClearNotificationsChannel: Boolean
    get() = currentDevice.bluetoothSpecification.shouldClearNotificationsChannel()

  init {
    // ServicesDiscovered is not matched here and falls to the logging branch; its result is
    // handled through discoverServices instead.
    bluetoothEvents.onEach {
      when (it) {
        is BluetoothEvent.ConnectionStateChanged -> onConnectionStateChanged(it)
        is BluetoothEvent.CharacteristicRead -> onCharacteristicRead(it)
        is BluetoothEvent.CharacteristicChanged -> onCharacteristicChanged(it)
        is BluetoothEvent.CharacteristicWritten -> onCharacteristicWritten(it)
        is BluetoothEvent.DescriptorRead -> onDescriptorRead(it)
        is BluetoothEvent.DescriptorWritten -> onDescriptorWritten(it)
        is BluetoothEvent.MtuChanged -> onMtuChanged(it)
        else -> FensalorLogger.i("Bluetooth event: $it")
      }
    }.launchIn(ioScope)

    // Routes the base device's extractor events; any event type not listed is ignored.
    baseDevice.deviceEvents.onEach {
      when (it) {
        is FensalorExtractorEvent.DeviceError -> onError(it.error)
        is FensalorExtractorEvent.ExtractorOptionsUpdated -> onExtractorOptionsUpdated(it.data)
        is FensalorExtractorEvent.SelectInsulinPenRequest -> onRequestSelectInsulinPen()
        else -> Unit
      }
    }.launchIn(ioScope)
  }

  /**
   * Called only from discoverServices. On success it switches to the main dispatcher for the
   * connected-state operation, and only after that may it start an automatic extraction for this
   * device's guid.
   */
  private fun onServicesDiscovered(event: BluetoothEvent.ServicesDiscovered) {
    FensalorLogger.i("onServicesDiscovered: ${event.status.getStatusText()}")
    if (event.isSuccessful) {
      context.checkBluetoothPermission()
      ioScope.launch {
        runMainSafeGattOperation(HandleConnectedState)

        if (currentDevice.bluetoothSpecification
            .startExtractionOnConnect(currentDevice.guid)) {
          enqueueExtraction(true)
        }
      }
    } else {
      emitDeviceError(currentDevice, DeviceErrorCode.SERVICE_DISCOVERY_FAILED)
    }
  }

  private fun onCharacteristicRead(event: BluetoothEvent.CharacteristicRead) {
    FensalorLogger.i(
      "onCharacteristicRead(${event.characteristic.uuid}) - " +
        event.status.getStatusText()
    )
  }

  /**
   * If no GATT link is established, the notification is dropped without logging a warning.
   */
  private suspend fun onCharacteristicChanged(event: BluetoothEvent.CharacteristicChanged) {
    val logTag = "onCharacteristicChanged(${event.characteristic.uuid})"
    FensalorLogger.i(logTag)
    (bluetoothGattState.value as? FensalorBluetoothGattState.GattEstablished)?.apply {
      bluetoothPeripheral.gattActionOnChannel(event.characteristic) { channel ->
        sendCharacteristicChanged(channel, event, logTag)
      }
    }
  }

  private fun onCharacteristicWritten(event: BluetoothEvent.CharacteristicWritten) {
    FensalorLogger.i(
      "onCharacteristicWritten(${event.characteristic.uuid}) - " +
        event.status.getStatusText()
    )
  }

  private fun onDescriptorRead(event: BluetoothEvent.DescriptorRead) {
    FensalorLogger.d("onDescriptorRead ${event.descriptor.characteristic.uuid} - " +
      event.status.getStatusText())
  }

  private fun onDescriptorWritten(event: BluetoothEvent.DescriptorWritten) {
    FensalorLogger.d("onDescriptorWritten ${event.descriptor.characteristic.uuid} - " +
      event.status.getStatusText())
  }

  private fun onMtuChanged(event: BluetoothEvent.MtuChanged) {
    FensalorLogger.d("onMtuChanged $event")
  }

  /**
   * Only the two cancellation exceptions are caught; a timeout reports CONNECT_FAILED instead of
   * the default TIMEOUT code, while a plain cancellation is only logged.
   */
  override fun connect() {
    try {
      taskMutex.runTaskWithTimeout("connect") {
        eventHandler.checkAndExecuteActionIfBluetoothEnabledAndPermission {
          connectDevice()
        }
      }
    } catch (e: TimeoutCancellationException) {
      FensalorLogger.w(
        "Timeout for action: connectDevice(autoConnect: ${shouldAutoConnect(currentDevice)}). Error: $e"
      )
      onTimeout(DeviceErrorCode.CONNECT_FAILED)
    } catch (e: CancellationException) {
      FensalorLogger.w(
        "Job canceled for action: connectDevice(autoConnect: ${shouldAutoConnect(currentDevice)}). Error: $e"
      )
    }
  }

  /**
   * Any exception thrown inside the launched block, including one from connectGatt, reaches
   * exceptionHandler and is reported as CONNECT_FAILED.
   */
  internal fun connectDevice() {
    eventHandler.checkAndExecuteActionIfBluetoothEnabledAndPermission {
      if (Build.VERSION.SDK_INT >= 30) {
        FensalorLogger.i(
          "connectDevice() ${bluetoothDevice.name} - ${bluetoothDevice.alias} - ${bluetoothDevice.address}"
        )
      } else {
        FensalorLogger.i("connectDevice() ${bluetoothDevice.name} - ${bluetoothDevice.address}")
      }
      val exceptionHandler = CoroutineExceptionHandler { _, _ ->
        emitDeviceError(currentDevice, DeviceErrorCode.CONNECT_FAILED)
      }
      ioScope.launch(exceptionHandler) {
        val gatt = bluetoothDevice.connectGatt(
          context,
          shouldAutoConnect(currentDevice),
          bluetoothGattCallback,
          BluetoothDevice.TRANSPORT_LE
        )
        // The peripheral wrapper gets the same event flow, mutex and dispatcher, so its own
        // operations see the GATT callbacks routed here.
        bluetoothGattState.value =
          FensalorBluetoothGattState.GattEstablished(
            gatt,
            FensalorBluetoothPeripheral(
              bluetoothDevice, gatt, currentDevice.bluetoothSpecification, bluetoothEvents, context,
              eventHandler, taskMutex, baseDevice.deviceEvents, ioDispatcher
            )
          )
      }
    }
  }

  /**
   * A timeout maps to SERVICE_DISCOVERY_FAILED, and a null result from the timed task skips
   * onServicesDiscovered.
   */
  private fun discoverServices() {
    eventHandler.checkAndExecuteActionIfBluetoothEnabledAndPermission {
      FensalorLogger.i("discoverServices() starting ...")
      try {
        val result = taskMutex.runTaskWithTimeout("discoverServices()") {
          gattOperationResult<BluetoothEvent.ServicesDiscovered>(
            { events -> events.filterIsInstance<BluetoothEvent.ServicesDiscovered>().first() },
            { gatt, _ -> gatt.discoverServices() }
          )
        }
        // Runs after runTaskWithTimeout returns, so the follow-up launch in onServicesDiscovered
        // is not part of the timed task.
        result?.let { onServicesDiscovered(it) }
      } catch (e: TimeoutCancellationException) {
        FensalorLogger.w("Timeout for action: discoverServices(). Error: $e")
        onTimeout(DeviceErrorCode.SERVICE_DISCOVERY_FAILED)
      } catch (e: CancellationException) {
        FensalorLogger.w("Job canceled for action: discoverServices(). Error: $e")
      }
    }
  }

  /**
   * CONNECTED is emitted before services are discovered, so listeners may see a connected device
   * whose services are not yet known.
   */
  private fun handleConnectedState() {
    eventHandler.checkAndEmitErrorIfMissingPermission()

    runGattOperation { gatt, _ ->
      gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
    }

    baseDevice.emitConnectionStateChange(FensalorConnectionState.CONNECTED)

    // Discover services unless bonding is still in progress.
    if (bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED ||
      bluetoothDevice.bondState == BluetoothDevice.BOND_NONE) {
      discoverServices()
    }
  }

  /**
   * A failed status is checked first, so a failure counts as a disconnect even if newState reports
   * connected. Example: status failure with closeOnDisconnect true calls
   * handleDisconnectedState(false), which never calls close().
   */
  private fun onConnectionStateChanged(event: BluetoothEvent.ConnectionStateChanged) {
    FensalorLogger.i(
      "onConnectionStateChange:\n" +
        "status(${event.status.getStatusText()}) - state(${event.newState.getStateText()}),\n" +
        "device bond state: ${bluetoothDevice.bondState.getBondText()}\n" +
        "Main thread: ${Looper.getMainLooper() == Looper.myLooper()}"
    )

    when {
      !event.isSuccess -> handleDisconnectedState()
      event.isConnected -> handleConnectedState()
      event.isDisconnect -> handleDisconnectedState(true)
      else -> {
        FensalorLogger.i("onConnectionStateChange, unknown action")
      }
    }
  }

  /**
   * The cleanup is passed as a block to emitConnectionStateChange. It closes the GATT handle, may
   * cancel extraction, and calls close() only for a clean disconnect that disconnect(true) asked
   * for on a device that is not persisted.
   */
  private fun handleDisconnectedState(directClose: Boolean = false) {
    baseDevice.emitConnectionStateChange(FensalorConnectionState.NOT_CONNECTED) {
      runGattOperation { gatt, _ -> gatt.close() }
      cancelExtractionIfNeeded(baseDevice)

      runActionIfShouldDisconnect(baseDevice) {
        if (directClose && closeOnDisconnect) {
          close()
        }
      }
    }
  }

  /**
   * runBlocking holds the calling thread until the cancellation on ioDispatcher has finished.
   */
  private fun cancelExtractionIfNeeded(baseDevice: FensalorBaseDevice) {
    if (baseDevice.currentDevice.specification
        .cancelExtractOnDisconnect()) {
      runBlocking {
        withContext(ioDispatcher) {
          extractionHandler.cancelExtraction(baseDevice.currentDevice.guid)
        }
      }
    }
  }

  /**
   * The action runs only for devices that are not persisted, and the caller is blocked until the
   * isPersisted check and the action both finish.
   */
  private fun runActionIfShouldDisconnect(
    baseDevice: FensalorBaseDevice,
    action: suspend () -> Unit
  ) {
    runBlocking {
      withContext(ioDispatcher) {
        if (!isPersisted(baseDevice.currentDevice)) {
          action()
        }
      }
    }
  }

  private fun clearBluetoothPeripheralNotificationsChannel() {
    runGattOperation { _, peripheral -> peripheral.clearNotificationsChannel() }
  }

  /**
   * Reads the state once, so the operation uses the handle present at that moment; if the state is
   * not established, nothing runs and only a warning is logged.
   */
  internal fun runGattOperation(function: (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit) {
    val state = bluetoothGattState.value
    if (state is FensalorBluetoothGattState.GattEstablished) {
      function(state.bluetoothGatt, state.bluetoothPeripheral)
    } else {
      FensalorLogger.w("Gatt is not available")
    }
  }

  internal suspend fun runMainSafeGattOperation(
    operation: (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit
  ) {
    // Runs the GATT call on the main dispatcher whatever dispatcher the caller is on.
    withContext(mainDispatcher) {
      runGattOperation(operation)
    }
  }

  // Starts collecting events before the operation runs so its result cannot be missed.
  internal suspend fun <T : BluetoothEvent> gattOperationResult(
    result: suspend (Flow<BluetoothEvent>) -> T,
    action: (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit,
  ): T = result(bluetoothEvents.onSubscription { runMainSafeGattOperation(action) })

  /**
   * The flag is set before gatt.disconnect() so the resulting disconnect event already sees it.
   * Example: disconnect(true) sets closeOnDisconnect to true, the clean disconnect event calls
   * handleDisconnectedState(true), and close() follows if the device is not persisted.
   */
  override fun disconnect(close: Boolean) {
    eventHandler.checkAndExecuteActionIfPermission {
      mainScope.launch {
        closeOnDisconnect = close
        runGattOperation { gatt, _ -> gatt.disconnect() }
      }
    }
  }

  /**
   * The steps run in order: disconnect the link, remove the device from the listener, close
   * threading and the base device, clear notifications, close the GATT handle, and last cancel
   * ioScope, which stops both collectors started in init.
   */
  override fun close() {
    mainScope.launch {
      FensalorLogger.d("close bluetooth device: $currentDevice")

      runMainSafeGattOperation { gatt, _ -> gatt.disconnect() }

      connectionListener.onRemove(this@FensalorBluetoothDevice)

      threading.close()
      baseDevice.close()
      runGattOperation(ClearBluetoothPeripheralNotificationsChannel)

      bluetoothGattState.apply {
        // If another thread replaces the state between the read and compareAndSet, the loop runs
        // again and closes the newer handle before the state is set to Idle.
        do {
          val state = value
          runGattOperation { gatt, _ -> gatt.close() }
        } while (!compareAndSet(state, FensalorBluetoothGattState.Idle))
      }

      ioScope.cancel()
    }
  }

  internal suspend fun isPersisted(currentDevice: FensalorDeviceConfig): Boolean =
    currentDevice.bluetoothSpecification.isPersisted(currentDevice.guid)

  internal fun shouldAutoConnect(currentDevice: FensalorDeviceConfig): Boolean =
    currentDevice.bluetoothSpecification.shouldAutoConnect(currentDevice)

  /**
   * Defaults to TIMEOUT; connect and discoverServices pass their own codes instead.
   */
  private fun onTimeout(errorCode: DeviceErrorCode = DeviceErrorCode.TIMEOUT) {
    emitDeviceError(currentDevice, errorCode)
  }

  internal fun emitDeviceError(
    currentDevice: FensalorDeviceConfig,
    errorCode: DeviceErrorCode
  ) {
    eventHandler.emitDeviceError(currentDevice, errorCode)
  }

  /**
   * Only allowed while CONNECTED. It passes false, so the queued extraction is marked as not
   * needing a connection.
   */
  override fun manualSync() {
    if (currentDevice.connectionState != FensalorConnectionState.CONNECTED) {
      emitDeviceError(currentDevice, DeviceErrorCode.DEVICE_NOT_CONNECTED)
    } else {
      ioScope.launch {
        enqueueExtraction(false)
      }
    }
  }

  /**
   * isAutomatic becomes needsConnection. The config lambda reads currentDevice each time it is
   * called, so the handler sees the latest config; the JNI callback does nothing if no GATT link
   * is established when it is called.
   */
  internal fun enqueueExtraction(isAutomatic: Boolean) {
    FensalorLogger.d("enqueueExtraction")
    extractionHandler.enqueueEvent(
      FensalorExtractDeviceOperation.StartExtraction(
        needsConnection = isAutomatic,
        extractorJNICallback = { callback: DeviceCallback, attempt: Int, options: ExtractorOptions? ->
          runGattOperation(extractionAction(callback, attempt, options))
        },
        config = { currentDevice }
      )
    )
  }

  private fun onExtractorOptionsUpdated(options: ExtractorOptionsEvents) {
    FensalorLogger.i("onExtractorOptionsUpdated: $options")

    ioScope.launch {
      handleExtractorOptionsUpdated(options)
    }
  }

  /**
   * Returns early for an unchanged status, so repeated reports emit no duplicate errors. An Error
   * status is wrapped as DEVICE_FAILED with its code converted to Int, emitted, and then passed to
   * onError.
   */
  internal suspend fun onFensalorDeviceStatusUpdated(status: FensalorDeviceStatus) {
    if (currentDevice.deviceStatus == status) return
    FensalorLogger.i("onFensalorDeviceStatusUpdated: $status")
    baseDevice.updateDeviceStatus(status)

    if (status is FensalorDeviceStatus.Error) {
      val error = FensalorError.DeviceError(
        BaseError.DEVICE_FAILED,
        status.errorCode.toInt()
      )
      eventHandler.emitDeviceError(currentDevice, error)
      onError(error)
    }
  }

  internal fun onRequestSelectInsulinPen() {
    FensalorLogger.i("onRequestSelectInsulinPen")
    eventHandler.emitDeviceEvent(
      FensalorDeviceEvent.SelectInsulinPenRequest(
        config = currentDevice
      )
    )
  }

  /**
   * The two checks are independent; one error can trigger both disconnect(true) and clearing the
   * notifications channel.
   */
  private fun onError(error: FensalorError.DeviceError) {

    if (currentDevice.bluetoothSpecification.disconnectOnError(error)) {
      FensalorLogger.d("Disconnect on error")
      disconnect(true)
    }

    // Only the numeric code is compared, so any DeviceError carrying the EXTRACTION_CANCELED code
    // matches.
    if (error.errorCode == DeviceErrorCode.EXTRACTION_CANCELED.errorCode &&
      shouldClearNotificationsChannel) {
      runGattOperation(ClearBluetoothPeripheralNotificationsChannel)
    }
  }

  companion object {
    const val PAIRING_ERROR_CODE = 100000
  }
}
