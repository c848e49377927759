/*
 * Drives an Android USB device for native extraction code. connect() opens the device, claims the
 * interface from the device's USB specification, stores its endpoints and reports CONNECTED; only
 * then is an extraction queued. When that extraction starts, it calls the native startExtraction
 * on the IO scope, and the native side calls back into read, write and ttySetup, which use the
 * stored connection and endpoints. disconnect() and close() run on the main scope: they report
 * NOT_CONNECTED, release and close the connection, and can go on to remove the device, cancel the
 * IO scope and close the base device. Any DeviceError from the base device's event stream triggers
 * a disconnect that also closes.
 */
package com.fensalor.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorLogger
import com.fensalor.JniUsbExtractorCallbacks
import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorEventHandler
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.extensions.printReadableByteArray
import com.fensalor.extraction.FensalorExtractDeviceOperation
import com.fensalor.extraction.FensalorExtractionHandler

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Serves as both the device protocol the app uses and the callback target for native code, so
 * read, write and ttySetup are called from native extraction rather than from Kotlin here.
 */
internal class FensalorUsbDevice(
  private val usbManager: UsbManager,
  private val connectionListener: FensalorDeviceConnectionProtocol,
  private val baseDevice: FensalorBaseDevice,
  private val usbDevice: UsbDevice,
  private val eventHandler: FensalorEventHandler,
  private val extractionHandler: FensalorExtractionHandler,
  mainDispatcher: CoroutineContext,
  ioDispatcher: CoroutineContext,
) : FensalorDeviceProtocol, JniUsbExtractorCallbacks {

  /**
   * Resolved on every access. Throws IllegalArgumentException if the field is
   * still null at that point.
   */
  private val requireUsbDeviceConnection: UsbDeviceConnection get() = requireNotNull(usbDeviceConnection)
  /**
   * Resolves the interface field the same way, which initUsbDevice sets and disconnect clears.
   */
  private val requireUsbInterface: UsbInterface get() = requireNotNull(usbInterface)
  /**
   * Assigned in initUsbDevice; while it is null, read returns null without touching the
   * connection.
   */
  private var readEndpoint: UsbEndpoint? = null
  /**
   * The SupervisorJob keeps one failed child, such as an extraction launch, from cancelling the
   * event collector started in init; close() cancels the whole scope.
   */
  private val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher)
  /**
   * Has no SupervisorJob and is never cancelled here; it serializes disconnect and close work on
   * the main dispatcher.
   */
  private val mainScope = CoroutineScope(mainDispatcher)

  private var usbInterface: UsbInterface? = null
  private var usbDeviceConnection: UsbDeviceConnection? = null
  private var writeEndpoint: UsbEndpoint? = null

  /**
   * Collection runs in ioScope, so it stops once close() cancels that scope.
   */
  init {
    baseDevice.deviceEvents
      .onEach { if (it is FensalorExtractorEvent.DeviceError) onError() }
      .launchIn(ioScope)
  }

  private fun FensalorDeviceConfig.emitDeviceError(code: DeviceErrorCode) {
    eventHandler.emitDeviceError(this@emitDeviceError, code)
  }

  /**
   * The handler supplies the native callback and options when it runs the operation; the middle
   * argument is ignored, and the USB specification is read from currentDevice at launch time, not
   * at enqueue time.
   */
  private fun enqueueExtraction() {
    FensalorLogger.d("enqueueExtraction")
    extractionHandler.enqueueEvent(
      FensalorExtractDeviceOperation.StartExtraction(
        extractorJNICallback = { callback, _, options ->
          ioScope.launch {
            startExtraction(
              callback,
              currentDevice.usbSpecification.vid,
              currentDevice.usbSpecification.pid,
              currentDevice.usbSpecification.interfaceFlags,
              currentDevice.usbSpecification.deviceName,
              currentDevice.usbSpecification.isHid,
              options
            )
          }
        },
        config = { currentDevice },
      )
    )
  }

  /**
   * Steps run in order: open, find the interface, claim it. Each failure emits its own error code,
   * then disconnect(true) tears down and closes the device, and false stops connect() from queuing
   * extraction.
   */
  private fun initUsbDevice(): Boolean {
    FensalorLogger.d("usb initUsbDevice")
    usbManager.openDevice(usbDevice)?.let { usbDeviceConnection = it } ?: run {
      currentDevice.emitDeviceError(DeviceErrorCode.CONNECT_FAILED)
      disconnect(true)
      return false
    }
    currentDevice.usbSpecification.getUsbInterface(usbDevice)?.let { usbInterface = it } ?: run {
      currentDevice.emitDeviceError(DeviceErrorCode.INTERFACE_FAILED)
      disconnect(true)
      return false
    }
    // Passing true asks Android to detach any kernel driver holding the interface.
    if (!requireUsbDeviceConnection.claimInterface(requireUsbInterface, true)) {
      currentDevice.emitDeviceError(DeviceErrorCode.USB_CLAIM_FAILED)
      disconnect(true)
      return false
    }

    // Either endpoint may come back null; read then returns null and write returns -1.
    readEndpoint = currentDevice.usbSpecification.getReadEndpoint(requireUsbInterface)
    writeEndpoint = currentDevice.usbSpecification.getWriteEndpoint(requireUsbInterface)
    baseDevice.emitConnectionStateChange(FensalorConnectionState.CONNECTED)
    return true
  }

  private fun onError() {
    disconnect(true)
  }

  /**
   * Removes this device from the listener, cancels all IO work and closes the base device, in that
   * order, on the main dispatcher.
   */
  override fun close() {
    mainScope.launch {
      FensalorLogger.d("usb close")
      connectionListener.onRemove(this@FensalorUsbDevice)
      ioScope.cancel()
      baseDevice.close()
    }
  }

  override val currentDevice: FensalorDeviceConfig get() = baseDevice.currentDevice

  override fun connect() {
    FensalorLogger.d("usb connect")
    if (initUsbDevice()) {
      enqueueExtraction()
    }
  }

  /**
   * NOT_CONNECTED is emitted first. The interface is released before the connection is closed, and
   * both fields are nulled so later require* accessors throw.
   */
  override fun disconnect(close: Boolean) {
    mainScope.launch {
      baseDevice.emitConnectionStateChange(FensalorConnectionState.NOT_CONNECTED)
      FensalorLogger.d("usb disconnect")
      usbDeviceConnection?.run {
        usbInterface?.let(::releaseInterface)
        close()
      }
      usbDeviceConnection = null
      usbInterface = null
      if (close) close()
    }
  }

  /**
   * Rejects the request with an error unless the configuration reports CONNECTED.
   */
  override fun manualSync() {
    if (currentDevice.connectionState != FensalorConnectionState.CONNECTED) {
      currentDevice.emitDeviceError(DeviceErrorCode.DEVICE_NOT_CONNECTED)
    } else {
      ioScope.launch {
        enqueueExtraction()
      }
    }
  }

  override fun read(timeout: Int, arrayLen: Int): ByteArray? {
    FensalorLogger.d("usb read[$arrayLen] with timeout: $timeout")
    return readEndpoint?.let { endPoint ->
      currentDevice.usbSpecification.read(timeout, arrayLen, endPoint, requireUsbDeviceConnection)?.let {
        FensalorLogger.d("usb read return: ${it.printReadableByteArray()}")
        it
      }
    }
  }

  /**
   * Sends a CDC SET_LINE_CODING request. For example, baudRate 9600 (0x2580) becomes the bytes
   * 0x80, 0x25, 0x00, 0x00, followed by the stop-bit code, parity and data bits. It returns the
   * controlTransfer result, which is the byte count or negative on failure.
   */
  override fun ttySetup(
    baudRate: Int,
    charLen: Int,
    parity: Int,
    stopBit: Int,
    handshake: Int
  ): Int {
    FensalorLogger.d("usb ttySetup")

    // Line coding: baud rate (little endian), stop bits, parity, data bits
    val msg = byteArrayOf(
      (baudRate and 0xFF).toByte(),
      ((baudRate shr 8) and 0xFF).toByte(),
      ((baudRate shr 16) and 0xFF).toByte(),
      ((baudRate shr 24) and 0xFF).toByte(),
      when (stopBit) {
        // Caller codes 1, 3 and 2 map to line-coding values 0, 1 and 2; any other code is sent as
        // 9.
        STOP_BITS_1 -> 0.toByte()
        STOP_BITS_1_5 -> 1.toByte()
        STOP_BITS_2 -> 2.toByte()
        else -> 9.toByte()
      },
      parity.toByte(),
      charLen.toByte()
    )

    // Value and index are both 0, so the request targets interface 0, with a 5000 ms timeout.
    return requireUsbDeviceConnection.controlTransfer(
      USB_RT_ACM,
      SET_LINE_CODING,
      0,
      0,
      msg,
      msg.size,
      DEFAULT_CONTROL_TRANSFER_TIMEOUT.inWholeMilliseconds.toInt()
    )
  }

  /**
   * Returns -1 without sending when no write endpoint was found.
   */
  override fun write(value: ByteArray, timeout: Int): Int {
    FensalorLogger.d("usb write[${value.size}]\n${value.printReadableByteArray()}\nwith timeout: $timeout")
    return writeEndpoint?.let {
      currentDevice.usbSpecification.write(value, timeout, it, requireUsbDeviceConnection).also {
        FensalorLogger.d("usb write return: $it")
      }
    } ?: -1
  }

  /**
   * Implemented in native code; only the callback queued by enqueueExtraction calls it, on the IO
   * dispatcher.
   */
  override external fun startExtraction(
    callback: DeviceCallback,
    vid: Int,
    pid: Int,
    interfaceFlags: Int,
    deviceName: String,
    isHid: Boolean,
    options: ExtractorOptions?
  )

  companion object {
    private const val STOP_BITS_1 = 1
    private const val STOP_BITS_1_5 = 3
    private const val STOP_BITS_2 = 2
    private const val USB_RECIP_INTERFACE = 0x01
    // Evaluates to 0x21: class request type 0x20, host-to-device direction 0x00, interface
    // recipient 0x01.
    private const val USB_RT_ACM = UsbConstants.USB_TYPE_CLASS or UsbConstants.USB_DIR_OUT or USB_RECIP_INTERFACE
    private const val SET_LINE_CODING = 0x20
    private val DEFAULT_CONTROL_TRANSFER_TIMEOUT = 5.seconds
  }
}
