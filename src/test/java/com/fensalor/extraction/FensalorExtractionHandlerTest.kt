/*
 * Runs the extraction handler against a local HTTP server. An extraction operation is queued, a
 * callback acts as the native extractor by handing bytes to onDeviceExtracted, the bytes are
 * posted to the upload endpoint, and the handler emits an UploadResponse event for the device.
 * handlerOn connects a handler to that server with a fixed phone description and the given native
 * engine, while the last test takes the handler from the app's Koin setup instead. Each test
 * subscribes to the device's events before it queues work.
 */
package com.fensalor.extraction

import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType
import com.fenlevio.fensalor.jni.HttpUploadClient
import com.fenlevio.fensalor.jni.INativeEngine
import com.fensalor.config.FensalorEngineConfigurationManager
import com.fensalor.config.FensalorUploadConfig
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.network.FensalorPhoneInformationProvider
import com.fensalor.network.FensalorUploader
import com.fensalor.di.FensalorKoinComponent
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.start.Host
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FensalorExtractionHandlerTest {

    private val posted = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    /**
     * POSTs are recorded with their path and answered with no body; any other method gets a fixed
     * JSON body, whose guid the first test expects back in the upload response.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/analyzer/upload/") { exchange ->
            if (exchange.requestMethod == "POST") {
                posted += exchange.requestURI.path to exchange.requestBody.readBytes()
                exchange.sendResponseHeaders(200, -1)
            } else {
                val body = """{"guid":"server-guid","lastSyncTimestamp":"2024-01-01T00:00:00Z"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    /** A handler uploading to [server], with [native] as the device engine. */
    private fun handlerOn(native: INativeEngine): FensalorExtractionHandler {
        val url = "http://127.0.0.1:${server.address.port}"
        val configuration = FensalorEngineConfigurationManager().apply {
            // Both upload URLs point at the local server, so the test never reaches a remote host.
            updateUploadConfig(FensalorUploadConfig(analyzerUrl = url, garvelinUrl = url, token = "t", swid = "s"))
        }
        val phone = object : FensalorPhoneInformationProvider {
            override val os = "android"
            override val deviceManufacturer = "maker"
            override val deviceModel = "model"
            override val applicationVersion = "1"
            override val deviceId = "id"
            override val softwareVersion = "15"
        }
        // The handler and the uploader both run on Dispatchers.IO, away from the runBlocking
        // thread, which only waits on the response.
        return FensalorExtractionHandler(
            Dispatchers.IO, FensalorUploader(phone, configuration, HttpUploadClient(), "", Dispatchers.IO), native
        )
    }

    @Test
    fun extractedBytesAreUploadedAndTheServerGuidReported() = runBlocking {
        val started = CopyOnWriteArrayList<Extractor>()
        val native = object : INativeEngine {
            override fun start(list: List<Extractor>) {
                started += list
            }

            override fun stop() {}
        }
        val handler = handlerOn(native)
        handler.start()
        val device = FensalorDeviceConfig(
            "pen-1", FensalorDeviceType.FENSALOR_DEVICE_NDEF_PEN, connectionState = FensalorConnectionState.CONNECTED
        )
        val pen = byteArrayOf(1, 2, 3)

        // UNDISPATCHED runs the block on the current thread until its first suspension, inside
        // first(), so the observation is in place before enqueueEvent runs.
        val response = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { // subscribed before the extraction starts
            handler.observeDeviceEvents("pen-1").filter { it is FensalorExtractorEvent.UploadResponse }.first()
        }
        // the native extractor's part: it reads the device and hands its bytes to the callback
        handler.enqueueEvent(
            FensalorExtractDeviceOperation.StartExtraction(
                extractorJNICallback = { callback, _, _ -> callback.onDeviceExtracted("ndef_pen", pen) },
                config = { device }
            )
        )

        // The cast is needed because filter keeps only UploadResponse events but still returns the
        // event supertype.
        val event = withTimeout(10_000) { response.await() } as FensalorExtractorEvent.UploadResponse
        assertEquals("server-guid", event.data.guid)
        // The name the callback passes becomes an NFC extractor given to the native start and the
        // last segment of the posted path. The body is exactly the extracted bytes.
        assertEquals(listOf(Extractor("ndef_pen", ExtractorType.NFC, true)), started)
        assertEquals("/analyzer/upload/ble/ndef_pen", posted.single().first)
        assertArrayEquals(pen, posted.single().second)
    }

    /** An extraction whose engine start fails ends; the handler still runs the next one, which is uploaded. */
    @Test
    fun anExtractionAfterAFailedOneIsStillUploaded() = runBlocking {
        val failOnce = AtomicBoolean(true)
        val native = object : INativeEngine {
            // check throws IllegalStateException only on the first start: getAndSet(false) returns
            // true once and false after that.
            override fun start(list: List<Extractor>) = check(!failOnce.getAndSet(false)) { "native engine failed to start" }
            override fun stop() {}
        }
        val handler = handlerOn(native)
        handler.start()
        val device = FensalorDeviceConfig(
            "pen-3", FensalorDeviceType.FENSALOR_DEVICE_NDEF_PEN, connectionState = FensalorConnectionState.CONNECTED
        )

        val response = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            handler.observeDeviceEvents("pen-3").filter { it is FensalorExtractorEvent.UploadResponse }.first()
        }
        // Two identical operations are queued; the first fails at native start, and the second
        // must still be run by the same handler.
        repeat(2) { // the pen held to the phone again after the failed read
            handler.enqueueEvent(
                FensalorExtractDeviceOperation.StartExtraction(
                    extractorJNICallback = { callback, _, _ -> callback.onDeviceExtracted("ndef_pen", byteArrayOf(7)) },
                    config = { device }
                )
            )
        }

        withTimeout(10_000) { response.await() }
        // single() shows that only the second extraction was posted, and only once.
        assertArrayEquals(byteArrayOf(7), posted.single().second)
    }

    /** The engine as the app builds it (Koin), configured for the signed-in user, uploads to the stand-in's analyzer. */
    @Test
    fun theAppsEngineUploadsAnExtractionToTheStandInsAnalyzer() = runBlocking {
        val standIn = Host.startServer()
        Host.signIn(standIn, "pat@example.com", "Secret123!")
        // The upload config comes from the session Host just signed in, not from handlerOn.
        MyApplication.application.updateFensalorEngineUploadConfig() // as the main screen does once signed in
        GlobalContext.get().get<DeviceManagerProtocol>().engine // the engine starts its extraction handler
        // Unlike the other tests, start is not called here; the handler comes from createKoin with
        // the application.
        val handler = FensalorKoinComponent.createKoin(MyApplication.application).get<FensalorExtractionHandler>()
        val device = FensalorDeviceConfig("pen-2", FensalorDeviceType.FENSALOR_DEVICE_NDEF_PEN, connectionState = FensalorConnectionState.CONNECTED)

        val response = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { // subscribed before the extraction starts
            handler.observeDeviceEvents("pen-2").filter { it is FensalorExtractorEvent.UploadResponse }.first()
        }
        handler.enqueueEvent(FensalorExtractDeviceOperation.StartExtraction(
            extractorJNICallback = { callback, _, _ -> callback.onDeviceExtracted("ndef_pen", byteArrayOf(4, 5, 6)) },
            config = { device }
        ))

        // The stand-in answers the upload's result only for an upload it stored.
        val event = withTimeout(10_000) { response.await() } as FensalorExtractorEvent.UploadResponse
        // Only a non-empty guid is checked, because the answer comes from the server Host started
        // and not from the fixed reply above.
        assertTrue(event.data.guid.isNotEmpty())
        standIn.stop()
    }
}
