/*
 * Tests NdefSpecification's read and write against an in-memory NDEF file. NdefFile keeps 1024
 * bytes, the first two holding the message length high byte first. It answers READ BINARY and
 * UPDATE BINARY commands at the offset in P1 and P2, and read and write receive its transceive as
 * the function that sends each command.
 */
package com.fensalor.device.specification.nfc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An NDEF tag's file (its 2-byte NLEN, the message, the rest of its memory): READ BINARY and UPDATE BINARY at P1P2. */
private class NdefFile(message: ByteArray = byteArrayOf()) {
    val file = ByteArray(1024).also {
        it[0] = (message.size shr 8).toByte()
        it[1] = message.size.toByte()
        message.copyInto(it, 2)
    }

    fun transceive(apdu: ByteArray): ByteArray {
        // P1 and P2 are masked to unsigned values, so for example 0x01 and 0x80 give 384.
        val offset = (apdu[2].toInt() and 0xFF) * 256 + (apdu[3].toInt() and 0xFF)
        val length = apdu[4].toInt() and 0xFF
        return when {
            // A length of 0 reads 256 bytes. Any command other than READ BINARY counts as a write,
            // and its data must be exactly the length byte's count after the 5-byte header.
            apdu[1] == 0xB0.toByte() -> file.copyOfRange(offset, offset + if (length == 0) 256 else length) + OK
            apdu.size != 5 + length -> byteArrayOf(0x67, 0x00) // wrong length
            else -> OK.also { apdu.copyInto(file, offset, 5) }
        }
    }

    companion object {
        val OK = byteArrayOf(0x90.toByte(), 0x00)
    }
}

@RunWith(RobolectricTestRunner::class)
class NdefSpecificationTest {

    /**
     * Values 1 to 100 repeat, so no byte is zero and a chunk read or written at the wrong offset
     * changes the result.
     */
    private fun message(size: Int) = ByteArray(size) { (it % 100 + 1).toByte() }

    @Test
    fun aMessageOf255BytesIsReadWhole() {
        val message = message(255)
        assertArrayEquals(message, NdefSpecification.read(NdefFile(message)::transceive))
    }

    @Test
    fun aMessageWhoseLengthsLowByteIsOver127IsReadWhole() {
        // 384 is 0x0180, whose low byte 0x80 is -128 as a signed Byte; all 384 bytes must still
        // come back.
        val message = message(384)
        assertArrayEquals(message, NdefSpecification.read(NdefFile(message)::transceive))
    }

    @Test
    fun aMessageWrittenInPartsIsStoredWithItsLength() {
        // Set to 0, as when no capability container has been read, so the write splits the message
        // into parts.
        NdefSpecification.maxMessageLength = 0 // no capability container read yet
        val tag = NdefFile()
        val message = message(20)
        assertTrue(NdefSpecification.write(message, tag::transceive))
        assertArrayEquals(message, NdefSpecification.read(tag::transceive))
    }
}
