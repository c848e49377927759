/*
 * Wraps one connected Android NFC tag technology (NfcV, NfcF or IsoDep) as a device that opens the
 * tag, initializes it through an NFC specification, queues an extraction and hands the tag's
 * details to native code. connect() opens the tag. On success, deviceConnected() runs the
 * specification's initialize step with transceive as its only I/O path, then enqueueExtraction()
 * queues a StartExtraction whose callback calls the native nfcDeviceConnected on ioScope. read and
 * write also go through the specification and transceive. A failed connect or initialize, a
 * DeviceError event or an UploadResponse event each leads to close(), which stops event
 * collection, closes the base device and the tag on mainScope, and then reports removal to
 * connectionListener.
 */
package com.fensalor.nfc

import android.annotation.SuppressLint
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology

import androidx.annotation.VisibleForTesting

import com.fenlevio.fensalor.device.DeviceCallback
import com.fensalor.FensalorLogger
import com.fensalor.JniNfcExtractorCallbacks
import com.fensalor.ble.FensalorDeviceProtocol
import com.fensalor.device.FensalorBaseDevice
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorEventHandler
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.extraction.FensalorExtractDeviceOperation
import com.fensalor.extraction.FensalorExtractionHandler

import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import com.fenlevio.fensalor.device.nfc.NfaProtocol
import com.fenlevio.fensalor.device.nfc.TargetType

/**
 * A representation of a NFC medication pack.
 *
 * Responsibility (be part of):
 * - Being the JNI bridge
 * - Managing NFC Tech
 */
@SuppressLint("VisibleForTests")
internal class FensalorNfcDevice(
    private val connectionListener: FensalorDeviceConnectionProtocol,
    private val baseDevice: FensalorBaseDevice,
    private val eventHandler: FensalorEventHandler,
    private val extractionHandler: FensalorExtractionHandler,
    ioDispatcher: CoroutineContext,
    mainDispatcher: CoroutineContext,
    private val tagTechnology: TagTechnology,
    tag: Tag
) : FensalorDeviceProtocol, JniNfcExtractorCallbacks {

    /**
     * Each scope has its own SupervisorJob, so a failing child coroutine does not cancel its
     * sibling coroutines.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mainScope = CoroutineScope(SupervisorJob() + mainDispatcher)

    /**
     * The tag id is read once at construction and is later passed unchanged to native code.
     */
    private val tagId: ByteArray = tag.id
    /**
     * Any other technology throws IllegalStateException during construction, so only NfcV, NfcF
     * and IsoDep instances can exist; for example, IsoDep maps to ISO14443_3A here and to ISO_DEP
     * below.
     */
    private val tagType = when (tagTechnology) {
        is NfcV -> TargetType.TARGET_TYPE_ISO15693.type
        is NfcF -> TargetType.TARGET_TYPE_FELICA.type
        is IsoDep -> TargetType.TARGET_TYPE_ISO14443_3A.type
        else -> error("TagType tech not supported: $tagTechnology")
    }
    private val tagProtocol = when (tagTechnology) {
        is NfcV -> NfaProtocol.NFA_PROTOCOL_15693.type
        is NfcF -> NfaProtocol.NFA_PROTOCOL_T3T.type
        is IsoDep -> NfaProtocol.NFA_PROTOCOL_ISO_DEP.type
        else -> error("TagProtocol tech not supported: $tagTechnology")
    }
    /**
     * Read once at construction; read, write and initialize use this instance even if
     * baseDevice.currentDevice later changes.
     */
    private val specification = baseDevice.currentDevice.nfcSpecification
    /**
     * Kept so close() can stop the event collection started in init.
     */
    private var eventsJob: Job? = null

    private sealed interface ConnectionState {
        object Connected : ConnectionState
        object Disconnected : ConnectionState
    }

    init {
        // Collected on ioScope; DeviceError and UploadResponse end the session through disconnect,
        // and all other events are ignored.
        eventsJob = baseDevice.deviceEvents.onEach { event ->
            when (event) {
                is FensalorExtractorEvent.DeviceError,
                is FensalorExtractorEvent.UploadResponse -> {
                    disconnect(true)
                }

                else -> {
                }
            }
        }.launchIn(ioScope)
    }

    override val currentDevice: FensalorDeviceConfig
        get() = baseDevice.currentDevice

    private fun deviceConnected() {
        // A false result emits INITIALIZE_FAILED and closes the device, so no extraction is
        // queued.
        if (specification.initialize(::transceive)) {
            enqueueExtraction()
        } else {
            emitDeviceError(DeviceErrorCode.INITIALIZE_FAILED)

            disconnect(true)
        }
    }

    private fun emitDeviceError(code: DeviceErrorCode) {
        eventHandler.emitDeviceError(currentDevice, code)
    }

    private fun enqueueExtraction() {
        FensalorLogger.d("enqueueExtraction")
        // The config and extraUploadData lambdas read currentDevice when the handler invokes them,
        // not when the event is queued.
        extractionHandler.enqueueEvent(FensalorExtractDeviceOperation.StartExtraction(
            needsConnection = false,
            extractorJNICallback = { device, _, _ ->
                FensalorLogger.d("call nfc_device_connected")
                ioScope.launch {
                    // The native call is launched on ioScope instead of running on the handler's
                    // calling thread.
                    nfcDeviceConnected(device)
                }
            },
            extraUploadData = { getDeviceExtraData(currentDevice) },
            config = { currentDevice }
        ))
    }

    private fun getDeviceExtraData(config: FensalorDeviceConfig): ByteArray? {
        // Uses the spec of the passed config, not the cached specification field, and may return
        // null.
        return config.nfcSpecification.getExtraMedicationGuidData(config.medication)
    }

    @VisibleForTesting
    internal fun nfcDeviceConnected(device: DeviceCallback) {
        // The safe cast gives true only for IsoDep.
        nfcDeviceConnected(this, device, tagType, tagProtocol, ((tagTechnology as? IsoDep) != null), tagId)
    }

    override fun close() {
        // Cancelling first means events arriving during or after close no longer trigger another
        // disconnect.
        eventsJob?.cancel()
        mainScope.launch {
            try {
                // If this throws, tagTechnology.close() is skipped, but onRemove still runs from
                // finally.
                baseDevice.close()
                tagTechnology.close()
            } catch (exception: SecurityException) {
                FensalorLogger.e("NFC Security exception during close")
            } catch (issue: IOException) {
                FensalorLogger.e("NFC An IO issue occurred during close")
            } finally {
                connectionListener.onRemove(this@FensalorNfcDevice)
            }
        }
    }

    override fun connect() {
        // Stays Disconnected unless tagTechnology.connect() returns normally.
        var connectResult: ConnectionState = ConnectionState.Disconnected

        try {
            tagTechnology.connect()

            connectResult = ConnectionState.Connected
        } catch (exception: TagLostException) {
            FensalorLogger.e("NFC Tag was lost during connect")
        } catch (exception: SecurityException) {
            FensalorLogger.e("NFC security exception during connect")
        } catch (issue: IOException) {
            FensalorLogger.e("NFC An IO issue occurred during connect")
        } finally {
            // finally also runs for exception types not caught above: the state is still
            // Disconnected, so CONNECT_FAILED is emitted and the device closed before the
            // exception propagates.
            if (connectResult is ConnectionState.Disconnected) {
                emitDeviceError(DeviceErrorCode.CONNECT_FAILED)
                disconnect(true)
            } else deviceConnected()

        }
    }

    override fun disconnect(force: Boolean) {
        // force is ignored; every disconnect fully closes the device.
        close()
    }

    override fun manualSync(): Nothing {
        // Declared as Nothing, so this call always throws.
        throw IllegalStateException("NFC does not support manual sync")
    }

    override fun read(): ByteArray? {
        return specification.read(::transceive)
    }

    override fun transceive(data: ByteArray): ByteArray? {
        FensalorLogger.d("NFC Transceive")
        try {
            // A closed tag gives null instead of an exception.
            if (!tagTechnology.isConnected) {
                FensalorLogger.d("NFC Transceive Not connected")
                return null
            }

            // Formats each byte as two hex digits plus a space; for example, bytes 0x01 and 0xFF
            // give "01 ff ".
            val dataString = data.joinToString(separator = "") { "%02x ".format(it) }
            FensalorLogger.d("NfcDevice data to write --> $dataString")

            // TagTechnology has no transceive, so each branch calls the concrete class after a
            // smart cast.
            val readData = when (tagTechnology) {
                is NfcV -> tagTechnology.transceive(data)
                is NfcF -> tagTechnology.transceive(data)
                is IsoDep -> tagTechnology.transceive(data)
                else -> error("NFC calling transceive on unknown tag technology")
            }

            val readDataString = readData.joinToString(separator = "") { "%02x ".format(it) }
            FensalorLogger.d("NfcDevice data read <-- $readDataString")
            return readData
        } catch (exception: IOException) {
            FensalorLogger.w("NFC IOException: ${exception.message}")
            exception.printStackTrace()
        } catch (exception: SecurityException) {
            FensalorLogger.w("NFC Permission Denial to Tag, is the tag gone?")
        }

        // Reached after an IOException (including TagLostException) or a SecurityException, so
        // callers see null both for a closed tag and for a failed exchange.
        return null
    }

    override fun write(data: ByteArray) = specification.write(data, ::transceive)

    /**
     * Implemented in native code; the device parameter defaults to this instance.
     */
    private external fun nfcDeviceConnected(device: FensalorNfcDevice = this,
                                            paramObjectIdrs: DeviceCallback?,
                                            type: Int,
                                            protocol: Int,
                                            isIsoDep: Boolean,
                                            id: ByteArray)
}
