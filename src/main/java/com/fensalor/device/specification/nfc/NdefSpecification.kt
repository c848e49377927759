/*
 * Drives an NDEF tag through a caller-supplied transceive function: it sends fixed command byte
 * arrays and accepts a reply only when it ends in the status pair 0x90 0x00. initialize must run
 * first. It sends the tag select, the Capability Container select and read, and then the NDEF file
 * select, and it stops at the first failure. The Capability Container read also sets
 * maxMessageLength, which write later uses to choose its path. read gets a two-byte length and
 * then makes one or two read calls, retrying while the result is Empty. Both read and write block
 * the calling thread and turn exceptions into null or false.
 */
package com.fensalor.device.specification.nfc

import android.nfc.TagLostException
import com.fensalor.FensalorLogger
import com.fensalor.extensions.linearBackoff
import com.fensalor.extensions.retry
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

internal object NdefSpecification: NfcDeviceSpecification {
    /**
     * Minimum size of the first read reply, counting its two status bytes; a shorter reply makes
     * the read Empty.
     */
    private const val minNdefRecordHeaderSize = 7

    // Maximum message length reported by the Capability Container read
    internal var maxMessageLength: Int = 0

    // SELECT of the NDEF tag application
    internal val tagSelectBytes = byteArrayOf(0, 0xA4.toByte(), 0x04, 0x00, 0x07, 0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01, 0x00)
    // SELECT and READ BINARY of the Capability Container file
    internal val ccSelectBytes = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x03)
    internal val ccReadBytes = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x0F)

    // SELECT of the NDEF file
    internal val ndefFileSelectBytes = byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x04)

    private val updateBinaryClear = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x02, 0x00, 0x00)

    /**
     * Sent unchanged by read to get the stored length, and copied as a template by readData and
     * readLargeData, so patching the copies never alters this shared array.
     */
    internal val ndefReadSizeBytes = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x02)

    private const val ackResponse0 = 0x90.toByte()
    private const val ackResponse1 = 0x00.toByte()

    /**
     * Lengths above 255 are split into two reads; responseTooLong rejects any length above twice
     * this value (510).
     */
    private const val maxSingleNdefReadSize = 0xFF

    /**
     * The Capability Container reply must be exactly this long, or ccRead fails.
     */
    private const val expectedCCReadSize = 17

    private const val minResponseSize = 2

    private const val readRetries = 3
    private val readErrorRetryDelay = 1.seconds

    sealed interface WriteState {
        object Success : WriteState
        object Fail : WriteState
    }

    sealed interface ReadState {
        /**
         * ByteArray equality is by reference in a data class, so equals and hashCode are
         * overridden to compare contents; two results holding equal bytes are then equal.
         */
        data class Success(val data: ByteArray) : ReadState {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false

                other as Success

                if (!data.contentEquals(other.data)) return false

                return true
            }

            override fun hashCode(): Int {
                return data.contentHashCode()
            }
        }

        object Empty : ReadState
    }

    private fun ackResponse(response: ByteArray): Boolean {
        if (!isAckResponse(response)) {
            FensalorLogger.e("isAckResponse failed for bytes: ${response.size}")
            return false
        }
        return true
    }

    private fun ccRead(transceive: (ByteArray) -> ByteArray?): Boolean {
        val response = transceive(ccReadBytes) ?: return false

        return isValidRead(response)
    }

    private fun ccSelect(transceive: (ByteArray) -> ByteArray?): Boolean {
        val response = transceive(ccSelectBytes) ?: return false

        return ackResponse(response)
    }

    /**
     * The reply must be exactly two bytes, so a longer reply fails here even if it ends with the
     * status pair.
     */
    private fun isAckResponse(response: ByteArray) = response.size == 2 && response[0] == ackResponse0 && response[1] == ackResponse1

    private fun isValidRead(response: ByteArray): Boolean {
        val good =  isValidResponse(response) && response.size == expectedCCReadSize
        if (!good) {
            FensalorLogger.e("ccRead: bad response to Capability Container Read")
            return false
        }

        // Big-endian from bytes 5 and 6, e.g. 0x01, 0x00 gives 256. It is assigned before the
        // trailing status is checked, so it is kept even when this method returns false.
        maxMessageLength = (response[5].toInt() and 0xFF) * 256 + (response[6].toInt() and 0xFF)

        return isAckResponse(response.takeLast(2).toByteArray())
    }

    private fun isValidResponse(response: ByteArray) = response.size >= 2

    private fun ndefSelect(transceive: (ByteArray) -> ByteArray?): Boolean {
        val response = transceive(ndefFileSelectBytes) ?: return false

        return ackResponse(response)
    }

    /**
     * Only called with lengths up to 255, so length.toByte() keeps the value exact. The last two
     * reply bytes are treated as the status and removed.
     */
    internal fun readData(length: Int, transceive: (ByteArray) -> ByteArray?): ReadState {
        val readDataBytes = ndefReadSizeBytes.copyOf()
            .also { it[3] = 2; it[4] = length.toByte() }

        val data = transceive(readDataBytes) ?: return ReadState.Empty

        if (!data.validResponse(minNdefRecordHeaderSize)) return ReadState.Empty

        return ReadState.Success(data.copyOfRange(0, data.size - 2))
    }

    /**
     * Called for lengths from 256 to 510. The first request asks for 255 bytes, since
     * (-1).toByte() is 0xFF. The second asks for the rest: with length 300 it asks for 45, which
     * always fits in one byte because of the 510 limit.
     */
    internal fun readLargeData(length: Int, transceive: (ByteArray) -> ByteArray?): ReadState {
        val readDataBytes1 = ndefReadSizeBytes.copyOf()
            .also { it[3] = 2; it[4] = (-1).toByte() }

        val data1 = transceive(readDataBytes1) ?: return ReadState.Empty

        if (!data1.validResponse(minNdefRecordHeaderSize)) return ReadState.Empty

        val readDataBytes = ndefReadSizeBytes.copyOf()
            .also {  it[2] = 1; it[3] = 1; it[4] = (length - maxSingleNdefReadSize).toByte() }

        val data2 = transceive(readDataBytes) ?: return ReadState.Empty

        if (!data2.validResponse()) return ReadState.Empty

        // Both replies lose their last two bytes. For example, 257 and 47 reply bytes give 255 +
        // 45 = 300 bytes.
        val composite = ByteArray(data1.size - 2 + data2.size - 2)
        data1.copyInto(composite, 0, 0, data1.size - 2)
        data2.copyInto(composite, data1.size - 2, 0, data2.size - 2)

        return ReadState.Success(composite)
    }

    /**
     * Expects exactly four bytes: two length bytes followed by the status pair.
     */
    internal fun readStateOk(response: ByteArray): Boolean {
        val ok = response.size == 4 && response[2] == ackResponse0 && response[3] == ackResponse1
        if (!ok) {
            FensalorLogger.e("readStateOk failed for bytes: ${response.size}")
        }
        return ok
    }

    private fun tagSelect(transceive: (ByteArray) -> ByteArray?): Boolean {
        val response = transceive(tagSelectBytes) ?: return false

        return ackResponse(response)
    }

    private fun updateBinaryHdr(data: ByteArray) = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x02, data.size.toByte())
    /**
     * The length byte counts the payload plus the two size bytes that come before it. For 20 data
     * bytes this header ends 22, 0, 20.
     */
    private fun updateBinaryHdrLarge(data: ByteArray) = byteArrayOf(0x00 , 0xD6.toByte(), 0x00, 0x00, (data.size + 2).toByte(), (data.size / 256).toByte(), data.size.toByte())
    private fun updateBinarySize(data: ByteArray) = byteArrayOf(0x00 , 0xD6.toByte(), 0x00, 0x00, 0x02, (data.size / 256).toByte(), data.size.toByte())

    private fun ByteArray.validResponse(minSize: Int = 0): Boolean = isValidResponse(this) && size >= minSize

    /**
     * Sends one command that carries the size prefix and the data together.
     */
    internal fun writeData(data: ByteArray, transceive: (ByteArray) -> ByteArray?): WriteState {
        val hdr = updateBinaryHdrLarge(data)
        val updateBinary = hdr + data

        val response = transceive(updateBinary) ?: return WriteState.Fail

        return if (!ackResponse(response)) WriteState.Fail else WriteState.Success
    }

    /**
     * Sends three commands in a fixed order: clear, then payload, then size. Each must be
     * acknowledged, and a failure stops the sequence without sending the remaining commands.
     */
    internal fun writeLargeData(data: ByteArray, transceive: (ByteArray) -> ByteArray?): WriteState {
        val hdr = updateBinaryHdr(data)
        val updateBinary = hdr + data

        val clear = transceive(updateBinaryClear) ?: return WriteState.Fail
        if (!ackResponse(clear)) return WriteState.Fail

        val writeData = transceive(updateBinary) ?: return WriteState.Fail
        if (!ackResponse(writeData)) return WriteState.Fail

        val updateHdr = transceive(updateBinarySize(data)) ?: return WriteState.Fail
        if (!ackResponse(updateHdr)) return WriteState.Fail

        return WriteState.Success
    }

    /**
     * The && chain short-circuits, so commands after a failed step are never sent. ccRead must
     * succeed before write relies on maxMessageLength.
     */
    override fun initialize(transceive: (ByteArray) -> ByteArray?): Boolean {
        return (tagSelect(transceive) && ccSelect(transceive) && ccRead(transceive) && ndefSelect(transceive))
    }

    /**
     * If every attempt stays Empty, read returns an empty array. null is returned only when an
     * exception is caught, so callers can tell a lost tag from a missing message.
     */
    override fun read(transceive: (ByteArray) -> ByteArray?): ByteArray? = try {
        runBlocking {
            // retry receives readRetries, a one-second linear backoff, and a predicate that counts
            // only Empty as worth retrying.
            when(val result = retry(readRetries, linearBackoff(readErrorRetryDelay), { result: ReadState -> result is ReadState.Empty }) {
                val readBinarySize = transceive(ndefReadSizeBytes) ?: return@retry ReadState.Empty

                if (!readBinarySize.validResponse()) return@retry ReadState.Empty

                if (!readStateOk(readBinarySize)) return@retry ReadState.Empty

                // Big-endian from the first two reply bytes, e.g. 0x01, 0x2C gives 300, which goes
                // to readLargeData.
                val length = (readBinarySize[0].toInt() and 0xFF) * 256 + (readBinarySize[1].toInt() and 0xFF)

                // A length above 510 yields Empty, which the retry predicate tries again.
                if (length.responseTooLong()) return@retry ReadState.Empty

                if (length > maxSingleNdefReadSize) readLargeData(length, transceive) else readData(length, transceive)
            }) {
                is ReadState.Success -> result.data
                is ReadState.Empty -> byteArrayOf()
            }
        }
    } catch (e: TagLostException) {
        FensalorLogger.d("NFC read: tag Lost")
        null
    } catch (e: Exception) {
        FensalorLogger.d("NFC Exception during read: ${e.message}")
        e.printStackTrace()
        null
    }

    override fun write(data: ByteArray, transceive: (ByteArray) -> ByteArray?): Boolean = try {
        runBlocking {
            // With maxMessageLength 100, 93 bytes of data give 100, which is not greater, so
            // writeData is used; 94 bytes go to writeLargeData.
            when(if (data.size + 7 > maxMessageLength) writeLargeData(data, transceive) else writeData(data, transceive)) {
                is WriteState.Fail -> false
                is WriteState.Success -> true
            }
        }
    } catch (e: TagLostException) {
        FensalorLogger.d("NFC read: tag Lost")
        false
    } catch (e: Exception) {
        FensalorLogger.d("NFC Exception during read: ${e.message}")
        e.printStackTrace()
        false
    }

    /**
     * True above 510, the most that two reads can cover.
     */
    private fun Int.responseTooLong() = this > (maxSingleNdefReadSize * 2)
}
