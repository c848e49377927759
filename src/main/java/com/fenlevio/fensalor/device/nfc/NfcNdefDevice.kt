package com.fenlevio.fensalor.device.nfc

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import com.fensalor.device.specification.nfc.NdefSpecification
import java.io.IOException
import java.util.Arrays
import timber.log.Timber

class NfcNdefDevice(portHandler: NfcPortHandler, tagTech: IsoDep?) : NfcDevice(portHandler, tagTech) {

    private val READ_RETRIES = 3
    private val RETRY_WAIT_MILLIS = 50L

    private val MAX_SINGLE_NDEF_READ_SIZE = 255
    private val MIN_NDEF_RECORD_HEADER_SIZE = 7
    private val EXPECTED_CC_READ_SIZE = 17

    private val NDEF_TAG_APP_SELECT = NdefSpecification.tagSelectBytes

    private val CAPABILITY_CONTAINER_SELECT = NdefSpecification.ccSelectBytes

    private val CAPABILITY_CONTAINER_READ = NdefSpecification.ccReadBytes

    private val NDEF_FILE_SELECT = NdefSpecification.ndefFileSelectBytes

    private val NDEF_EMPTY_FILE = byteArrayOf(0x00, 0xD6.toByte(), 0x00, 0x00, 0x02, 0x00, 0x00)

    private val NDEF_READ_SIZE = NdefSpecification.ndefReadSizeBytes

    private val PHD_EMPTY_RECORD = byteArrayOf()

    private var maxMsgLen: Int = 0

    /**
     * Initialize ISO Dep tech to work with connected pen.
     *
     * @return true if initialization was done successfully false if there was
     * error and initialization was not successful.
     */
    override fun initialize(): Boolean {
        val allCommandsDone = (tagSelect()
                && ccSelect()
                && ccRead()
                && ndefSelect())
        if (allCommandsDone) {
            Timber.d("initialize: all selects have been made")
        } else {
            Timber.e("initialize: port could not be initialized")
        }
        return allCommandsDone
    }

    private fun tagSelect(): Boolean {
        val response = transceive(NDEF_TAG_APP_SELECT)
        if (!isAckResponse(response)) {
            Timber.e("tagSelect: bad response to NDEF tag select")
            return false
        }
        return true
    }

    private fun ccSelect(): Boolean {
        val response = transceive(CAPABILITY_CONTAINER_SELECT)
        if (!isAckResponse(response)) {
            Timber.e("ccSelect: bad response to Capability Container Select select")
            return false
        }
        return true
    }

    private fun ccRead(): Boolean {
        val response = transceive(CAPABILITY_CONTAINER_READ)
        // Bytes 5 and 6 hold the maximum message length, the last two bytes must be 90 00.
        if (!isValidResponse(response) || response == null
                || response.size != EXPECTED_CC_READ_SIZE) {
            Timber.e("ccRead: bad response to Capability Container Read")
            return false
        }
        maxMsgLen = (response[5].toInt() and 0xFF) * 256 + (response[6].toInt() and 0xFF)
        val someMagic = 0x90.toByte()
        val otherMagic: Byte = 0x00
        return (response[15] == someMagic
                && response[16] == otherMagic)
    }

    private fun ndefSelect(): Boolean {
        val response = transceive(NDEF_FILE_SELECT)
        if (!isAckResponse(response)) {
            Timber.e("ndefSelect: bad response to NDEF file Select")
            return false
        }
        return true
    }

    /**
     * Read first ndef message currently in pen.
     *
     * @return ndef message, read from pen
     */
    fun read(): ByteArray? {
        var response: ByteArray?

        var command = Arrays.copyOf(NDEF_READ_SIZE, NDEF_READ_SIZE.size)
        try {
            for (i in 0 until READ_RETRIES) {

                // Read the ndef file size from the pen. In case of an empty pen, the response  is: 00 00 90 00
                response = transceive(command)

                if (!isValidResponse(response)) {
                    Timber.e("Bad response during pen read.")
                    return null
                }

                if (response != null) {
                    if (response.size == 4
                            && response[2] == 0x90.toByte()
                            && response[3] == 0x00.toByte()) {

                        val readLen = (response[0].toInt() and 0xFF) * 256 + (response[1].toInt() and 0xFF)
                        if (readLen > 2 * MAX_SINGLE_NDEF_READ_SIZE) {
                            // Unlikely scenario where we just don't support reading;
                            Timber.e("Too long response from the pen")
                            return null
                        }

                        if (readLen <= MAX_SINGLE_NDEF_READ_SIZE) {
                            // We managed to ask for a size that the pen can return at once
                            command[3] = 2
                            command[4] = readLen.toByte()
                            response = transceive(command)
                            if (!isValidResponse(response) || response == null || response.size < MIN_NDEF_RECORD_HEADER_SIZE) {
                                Timber.e("Bad response during pen read.")
                                return null
                            }
                            return Arrays.copyOfRange(response, 0, response.size - 2)
                        } else {
                            // Need to read with two separate commands
                            command[3] = 2
                            command[4] = MAX_SINGLE_NDEF_READ_SIZE.toByte()
                            response = transceive(command)
                            if (!isValidResponse(response) || response == null || response.size < MIN_NDEF_RECORD_HEADER_SIZE) {
                                Timber.e("Bad response during pen read.")
                                return null
                            }

                            command[2] = ((MAX_SINGLE_NDEF_READ_SIZE + 2) and 0xff).toByte() // +2 because of length field
                            command[3] = ((MAX_SINGLE_NDEF_READ_SIZE + 2) shr 8).toByte()
                            command[4] = (readLen - MAX_SINGLE_NDEF_READ_SIZE).toByte()

                            //Execute the second part of the next command
                            val responseToSecond = transceive(command)
                            if (!isValidResponse(responseToSecond)) {
                                Timber.e("Bad response during pen read.")
                                return null
                            }
                            val outputBuffer = ByteArray(response.size - 2 + responseToSecond!!.size - 2)
                            System.arraycopy(response, 0, outputBuffer, 0, response.size - 2)
                            System.arraycopy(responseToSecond, 0, outputBuffer, response.size - 2, responseToSecond.size - 2)
                            return outputBuffer
                        }
                    } else {
                        // Pen not ready to send the size, sleep a while before
                        // requesting again.
                        Thread.sleep(RETRY_WAIT_MILLIS)
                    }
                }
            }
        } catch (e: TagLostException) {
            Timber.d("Tag Lost")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Timber.e("Bad response during pen read")
        return null
    }

    /**
     * Write ndef message to pen. Writing is done through segmented writing if
     * the data does not fit in a single write.
     *
     * @param data --data to write to ndef tag.
     * @return true if success false if error happened during writing.
     */
    fun write(data: ByteArray): Boolean {
        if (data.size + MIN_NDEF_RECORD_HEADER_SIZE > maxMsgLen) {

            // UPDATE BINARY at offset 2, just after the two length bytes
            val dataToWrite = byteArrayOf(0x00, 0xd6.toByte(), 0x00, 0x02, data.size.toByte()) + data
            val finishIncrementalWrite = byteArrayOf(
                    0x00,
                    0xd6.toByte(),
                    0x00,
                    0x00,
                    0x02,
                    (data.size / 256).toByte(),
                    data.size.toByte())

            // Write empty as prepare for incremental writing
            var response = transceive(NDEF_EMPTY_FILE)
            if (!isAckResponse(response)) {
                Timber.e("Bad response during pen write.")
                return false
            }

            // Actual data transfer to pen
            response = transceive(dataToWrite)
            if (!isAckResponse(response)) {
                Timber.e("Bad response during pen write.")
                return false
            }

            response = transceive(finishIncrementalWrite)
            if (!isAckResponse(response)) {
                Timber.e("Bad response during pen write.")
                return false
            }
        } else {
            val beginNonIncrementalWrite = byteArrayOf(0x00, 0xd6.toByte(), 0x00, 0x00, (data.size + 2).toByte(), (data.size / 256).toByte(), data.size.toByte())
            //add two bytes (data length) to the data, before sending the command, in order to keep the
            //total length value written in the ndef data correctly
            val command = beginNonIncrementalWrite + data

            val response = transceive(command)
            if (!isAckResponse(response)) {
                Timber.e("Bad response during pen write.")
                return false
            }
        }
        return true
    }

    private fun isAckResponse(response: ByteArray?): Boolean {
        return (response != null
                && response.size == 2
                && response[0] == 0x90.toByte()
                && response[1] == 0x00.toByte())
    }

    private fun isValidResponse(response: ByteArray?): Boolean {
        return response != null && response.size >= 2
    }

    /**
     * Wrapper method for connected tag's transceive method.
     */
    private fun transceive(data: ByteArray?): ByteArray? {
        val tech = tagTech as IsoDep?
        if (tech != null) {
            if (tech.isConnected) {
                try {
                    val `in` = tech.transceive(data)
                    return `in`
                } catch (e: IOException) {
                    Timber.i(e, "IOException")
                    disconnect()
                } catch (e: SecurityException) {
                    Timber.i(e, "Permission Denial to Tag, is the tag gone?")
                }

            }
        }
        return null
    }
}
