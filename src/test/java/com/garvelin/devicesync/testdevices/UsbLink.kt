package com.garvelin.devicesync.testdevices

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import com.garvelin.devicesync.hardware.UsbHelper
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Test equipment: a USB device as the host sees it, computing its answers from its own state. */
abstract class UsbDeviceModel {
    private val toHost = LinkedBlockingQueue<ByteArray>()
    private var pending: ByteArray? = null

    /** Bytes the host sent on an OUT endpoint. */
    abstract fun onHostBytes(data: ByteArray)

    open fun onControl(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray?, length: Int): Int = length

    /** Queues one transfer for the host: an IN transfer takes at most one of them. */
    protected fun send(data: ByteArray) = toHost.put(data)

    /**
     * An IN transfer: the next queued transfer (or what the last one left), waiting up to the
     * timeout; -1 when nothing came, as Android reports a timed-out transfer.
     */
    fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val chunk = pending ?: toHost.poll(timeout.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS) ?: return -1
        val count = minOf(length, chunk.size)
        chunk.copyInto(buffer, offset, 0, count)
        pending = if (count < chunk.size) chunk.copyOfRange(count, chunk.size) else null
        return count
    }
}

/**
 * A USB drive: SCSI commands (READ CAPACITY, READ(10), WRITE(10)) in command block wrappers over
 * bulk-only transport, a WRITE's data in the transfers that follow, each answered with a status
 * wrapper.
 */
abstract class BulkOnlyDrive : UsbDeviceModel() {
    private class Write(val tag: Int, val lba: Int, val length: Int) {
        var data = ByteArray(0)
    }

    private var write: Write? = null

    /** Blocks of [SECTOR] bytes. */
    abstract val blockCount: Int

    abstract fun readBlocks(lba: Int, count: Int): ByteArray

    /** False when the blocks can't be written. */
    open fun writeBlocks(lba: Int, data: ByteArray) = false

    override fun onHostBytes(data: ByteArray) {
        write?.let {
            it.data += data
            if (it.data.size >= it.length) {
                write = null
                status(it.tag, if (writeBlocks(it.lba, it.data)) 0 else 1)
            }
            return
        }
        val cbw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        check(cbw.getInt(0) == 0x43425355) { "not a command block wrapper" }
        val tag = cbw.getInt(4)
        val command = ByteBuffer.wrap(data.copyOfRange(15, 15 + data[14]))
        when (command.get(0).toInt()) {
            // a drive answers its first command (READ CAPACITY) after tens of milliseconds, not at once
            0x25 -> { Thread.sleep(50); send(ByteBuffer.allocate(8).putInt(blockCount - 1).putInt(SECTOR).array()); status(tag, 0) }
            0x28 -> { send(readBlocks(command.getInt(2), command.getShort(7).toInt())); status(tag, 0) }
            0x2A -> write = Write(tag, command.getInt(2), cbw.getInt(8))
            else -> status(tag, 1)
        }
    }

    private fun status(tag: Int, status: Int) =
        send(ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0).put(status.toByte()).array())

    companion object {
        const val SECTOR = 512
    }
}

/** Routes the app's USB transfers to the attached [UsbDeviceModel]. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbLink {
    companion object {
        @JvmStatic
        var model: UsbDeviceModel? = null

        /** Interfaces the app has claimed and not released since the last attach. */
        var claimedInterfaces = 0

        /** Attaches a device with one interface and a bulk (or interrupt) IN/OUT endpoint pair. */
        fun attach(
            model: UsbDeviceModel, vendorId: Int, productId: Int, interfaceClass: Int,
            subclass: Int = 0, protocol: Int = 0, transfer: Int = UsbConstants.USB_ENDPOINT_XFER_BULK,
            extraInterfaceClass: Int? = null
        ): UsbDevice {
            this.model = model
            claimedInterfaces = 0
            val interfaces = mutableListOf<UsbInterface>()
            extraInterfaceClass?.let { interfaces += UsbInterface(interfaces.size, 0, "ctl", it, 0, 0) }
            interfaces += UsbInterface(interfaces.size, 0, "data", interfaceClass, subclass, protocol).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, transfer, 64, 0), UsbEndpoint(0x02, transfer, 64, 0)))
            }
            val configuration = UsbConfiguration(1, "cfg", 0, 50).apply { setInterfaces(interfaces.toTypedArray()) }
            val device = UsbDevice.Builder(
                "/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "device", "1.0",
                arrayOf(configuration), "SN1", false, false, false, false, false
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "SN1"
            })
            val application = RuntimeEnvironment.getApplication()
            val manager = application.getSystemService(Context.USB_SERVICE) as UsbManager
            shadowOf(manager).addOrUpdateUsbDevice(device, true)
            // A phone in USB host mode; the app's USB helper of an earlier test's phone is dropped.
            shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
            ReflectionHelpers.setStaticField(UsbHelper::class.java, "instance", null)
            ReflectionHelpers.setStaticField(TransportStatusReceiver::class.java, "instance", null)
            return device
        }
    }

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true.also { claimedInterfaces++ }

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true.also { claimedInterfaces-- }

    @Implementation
    fun close() {
    }

    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) =
        model!!.onControl(requestType, request, value, index, buffer, length)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = model!!
        if (endpoint.direction == UsbConstants.USB_DIR_IN) return device.read(buffer, offset, length, timeout)
        device.onHostBytes(buffer.copyOfRange(offset, offset + length))
        return length
    }
}
