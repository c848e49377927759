/*
 * Tests the USB serial driver layer against a DexcomReceiver model that ShadowUsbLink wires to the
 * app's transfers. The first test attaches a communications interface and a CDC data interface,
 * then probes, opens the single port and sets 115200 8N1. It checks the line coding, then runs a
 * SerialInputOutputManager on its own thread to exchange one CRC-ended frame. The second test
 * attaches a mass-storage-only device and expects the prober to find no drivers.
 */
package com.garvelin.devicesync.usbserial

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import com.garvelin.devicesync.testdevices.DexcomReceiver
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.devicesync.usbserial.driver.UsbSerialProber
import com.garvelin.devicesync.usbserial.util.SerialInputOutputManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The serial link as the receiver and pump transport uses it: probe, open, 115200 8N1, exchange. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class UsbSerialTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    @Test
    fun exchangesFramesWithACdcDevice() {
        val lineCoding = mutableListOf<ByteArray>()
        val receiver = object : DexcomReceiver(systemTime = 0x01020304) {
            // Records each control transfer's data. lineCoding.single() later requires exactly one
            // such transfer, and its first four bytes must hold the baud rate, little-endian.
            override fun onControl(requestType: Int, request: Int, value: Int, index: Int, data: ByteArray?, length: Int): Int {
                lineCoding += data!!.copyOf(length)
                return length
            }
        }
        ShadowUsbLink.attach(receiver, 0x22a3, 0x0047, UsbConstants.USB_CLASS_CDC_DATA, extraInterfaceClass = UsbConstants.USB_CLASS_COMM)

        val port = UsbSerialProber.getDefaultProber().findAllDrivers(manager).single().ports.single()
        port.open(manager.openDevice(port.driver.device))
        port.setParameters(115200, 8, 1, 0)
        assertEquals(115200, ByteBuffer.wrap(lineCoding.single()).order(ByteOrder.LITTLE_ENDIAN).int)

        val received = LinkedBlockingQueue<ByteArray>()
        val io = SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) { received.put(data) }
            override fun onRunError(e: Exception) {}
        })
        Thread(io).start()
        val request = byteArrayOf(1, 6, 0, 0x22)
        // The request is four bytes followed by DexcomReceiver.crc over all of them. The answer's
        // bytes 4 to 7 must carry systemTime 0x01020304.
        io.writeAsync(request + DexcomReceiver.crc(request, request.size))
        // poll waits up to 5 seconds. If nothing arrives, the !! turns that into a failing
        // NullPointerException.
        val answer = received.poll(5, TimeUnit.SECONDS)!!
        io.stop()
        assertEquals(0x01020304, ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        port.close()
    }

    @Test
    fun devicesWithoutASerialInterfaceAreNotProbed() {
        // Class, subclass 6 and protocol 0x50 describe a SCSI bulk-only drive, which no serial
        // driver should claim.
        ShadowUsbLink.attach(DexcomReceiver(), 0x1234, 1, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        assertTrue(UsbSerialProber.getDefaultProber().findAllDrivers(manager).isEmpty())
    }
}
