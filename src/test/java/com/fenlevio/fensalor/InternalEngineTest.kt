/*
 * Tests InternalEngine under Robolectric with a fake native engine, a shadowed IsoDep that records
 * every command it is sent, and a local HTTP server that records upload bodies. Most tests start a
 * scan for one NFC extractor through a port handler, sync a tag or a device address, and then act
 * as the native extractor by calling the port handler's onDeviceExtracted. Latches let the test
 * wait for callbacks that arrive asynchronously. The tests check the tag commands, the bytes
 * delivered and uploaded, retries against a failing server, the command sequence of a long write,
 * and that a finished extraction stops the native engine.
 */
package com.fenlevio.fensalor

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.device.nfc.NfcNdefDevice
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.EngineError
import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType
import com.fenlevio.fensalor.jni.INativeEngine
import com.fenlevio.fensalor.network.UploadConfig
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** An NDEF pen tag: acknowledges each SELECT and answers a READ BINARY with the bytes asked for. */
@Implements(IsoDep::class)
class PenTagShadow : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        commands += data
        val ack = byteArrayOf(0x90.toByte(), 0x00)
        // For a READ BINARY (instruction 0xB0) the reply is data[4] zero bytes followed by the
        // acknowledgement, so a read of 15 bytes gets 17 bytes back and every file read, the
        // capability container included, holds only zeros. Any other command gets just the
        // acknowledgement.
        return if (data[1] == 0xB0.toByte()) ByteArray(data[4].toInt()) + ack else ack
    }

    companion object {
        /**
         * Kept in the companion so that the test sees the commands from the shadow instance
         * Robolectric creates; tearDown clears it so that counts do not carry over between tests.
         */
        val commands = CopyOnWriteArrayList<ByteArray>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PenTagShadow::class])
class InternalEngineTest {

    private val received = CopyOnWriteArrayList<ByteArray>()
    /**
     * The handler reads this on each request, so a test that changes it before syncing makes every
     * upload answer with that status.
     */
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which config reads back from server.address. Every
     * request body is recorded and answered with the current status and no body (length -1).
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received += exchange.requestBody.readBytes()
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    private val statuses = CopyOnWriteArrayList<EngineStatus>()
    private val errors = CopyOnWriteArrayList<EngineError>()
    private val extracted = CopyOnWriteArrayList<ByteArray>()
    /**
     * connected opens on the CONNECTED status, done on the first extracted payload, and stopped
     * when the fake native engine's stop is called; each test waits on them for at most five
     * seconds.
     */
    private val connected = CountDownLatch(1)
    private val done = CountDownLatch(1)
    private val started = CopyOnWriteArrayList<Extractor>()
    private val stopped = CountDownLatch(1)

    /**
     * No native code runs: the fake records the extractors it is started with and opens stopped
     * when it is stopped.
     */
    private val engine = InternalEngine(RuntimeEnvironment.getApplication(), object : INativeEngine {
        override fun start(list: List<Extractor>) {
            started += list
        }

        override fun stop() = stopped.countDown()
    }).apply {
        setCallback(object : EngineCallback {
            override fun onDeviceInfoUpdated(deviceInfo: DeviceInfo) {}
            override fun onDeviceListUpdated(deviceList: List<DeviceInfo>) {}
            override fun onBackgroundSyncDeviceListUpdated(deviceList: ArrayList<String>) {}
            override fun onStatusUpdated(status: EngineStatus) {
                statuses += status
                if (status == EngineStatus.CONNECTED) connected.countDown()
            }
            override fun onProgressUpdated(progress: Int) {}
            override fun onErrorOccurred(engineError: EngineError) {
                errors += engineError
            }
            override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
                extracted += data
                done.countDown()
            }
        })
    }

    private val config = UploadConfig("http://127.0.0.1:${server.address.port}", "token", "swid")

    @After
    fun tearDown() {
        server.stop(0)
        PenTagShadow.commands.clear()
    }

    private fun startWithPort(): NfcPortHandler {
        val port = NfcPortHandler(engine)
        // The port handler returned here is the one the tests later give extracted data to.
        engine.startScan(ScanConfig(listOf(Extractor("pen", ExtractorType.NFC, true))), port, null)
        return port
    }

    @Test
    fun penTagIsReadAndItsDataUploaded() {
        val port = startWithPort()
        assertEquals(listOf(Extractor("pen", ExtractorType.NFC, true)), started)

        // A mock tag with one technology and an empty extras bundle; the four-command assertion
        // below shows that its commands reach PenTagShadow.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0)
        engine.syncDevice(tag, config, "guid-1")
        assertTrue(connected.await(5, TimeUnit.SECONDS))
        // tag application select, capability container select and read, NDEF file select
        assertEquals(4, PenTagShadow.commands.size)
        assertArrayEquals(byteArrayOf(0, 0xA4.toByte(), 4, 0, 7, 0xD2.toByte(), 0x76, 0, 0, 0x85.toByte(), 1, 1, 0), PenTagShadow.commands.first())

        // the native extractor hands the pen's data to the port handler
        port.onDeviceExtracted("pen", byteArrayOf(9, 8, 7))
        assertTrue(done.await(5, TimeUnit.SECONDS))

        // The payload delivered and the payload uploaded are both the extracted bytes with a
        // prefix that carries the guid passed to syncDevice.
        val expected = "!TAG!MEDICATIONGUID!guid-1".toByteArray() + byteArrayOf(9, 8, 7)
        assertArrayEquals(expected, extracted.single())
        assertArrayEquals(expected, received.single())
        assertTrue(errors.isEmpty())
        assertEquals(EngineStatus.COMPLETED, statuses.last())
    }

    @Test
    fun failedUploadIsTriedThreeTimesAndTheDataStillDelivered() {
        // Every upload now gets 500. The assertions show three requests in total, a single
        // UPLOAD_FAILED error carrying that code, and the data still passed to onDeviceExtracted.
        status = 500
        val port = startWithPort()
        // Synced by device address, with no guid, and the extracted bytes come through with no
        // prefix.
        engine.syncDevice(DeviceInfo(address = "00:11"), config)
        port.onDeviceExtracted("pen", byteArrayOf(1))
        assertTrue(done.await(5, TimeUnit.SECONDS))

        assertEquals(3, received.size)
        assertEquals(BaseError.UPLOAD_FAILED, errors.single().baseError)
        assertEquals(500, errors.single().errorCode)
        assertArrayEquals(byteArrayOf(1), extracted.single())
    }

    /**
     * A message longer than the pen takes in one write (its capability container gives 0 here) is
     * written as UPDATE BINARY commands: the length cleared, the message after the length, then its length.
     */
    @Test
    fun aLongMessageIsWrittenToThePenAfterItsLength() {
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(3), arrayOf(Bundle()), 0)
        val pen = NfcNdefDevice(NfcPortHandler(engine), IsoDep.get(tag))
        assertTrue(pen.connect() && pen.initialize())
        // connect and initialize send their own commands, and clearing the list leaves only those
        // sent by write.
        PenTagShadow.commands.clear()

        assertTrue(pen.write(byteArrayOf(9, 8, 7)))

        val updateBinary = byteArrayOf(0, 0xD6.toByte())
        // Traced against the NdefFile layout in NdefSpecificationTest (offset in bytes 2 and 3,
        // length in byte 4, data after it): offset 0 with data 0,0 clears the length, offset 2
        // writes 9,8,7, and offset 0 with 0,3 stores the length 3 last.
        assertEquals(
            listOf(
                (updateBinary + byteArrayOf(0, 0, 2, 0, 0)).toList(),
                (updateBinary + byteArrayOf(0, 2, 3, 9, 8, 7)).toList(),
                (updateBinary + byteArrayOf(0, 0, 2, 0, 3)).toList()
            ),
            PenTagShadow.commands.map { it.toList() }
        )
    }

    /** A finished extraction ends the session: the native engine is stopped and the ports released. */
    @Test
    fun aFinishedExtractionStopsTheNativeEngine() {
        val port = startWithPort()
        port.onDeviceExtracted("pen", byteArrayOf(1))
        // Only the fake's stop opens this latch, so it shows that the extraction ended the
        // session.
        assertTrue(stopped.await(5, TimeUnit.SECONDS))
    }
}
