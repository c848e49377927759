package com.garvelin.devicesync.testdevices

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test equipment: a blood glucose meter that shows itself as a USB drive (the VERIO kind). A
 * request frame (0x02, length, 0, 4, command, parameters, 0x03, CRC-16/CCITT low byte first)
 * written to its command block is answered in the same block, framed alike with status 0x06:
 * units (4), serial number (0xE6, one character every second byte), clock (0x20: read, or set with
 * seconds since 2000), record count (0x27) and one record by index (0x31: control flag, time,
 * mg/dL, meal tag). Times and numbers are little-endian.
 */
class VerioMeter(
    /** (seconds since 2000 in the meter's clock, mg/dL), newest first */
    private val readings: List<Pair<Int, Int>>,
    private val serialNumber: String = "VR123456",
    private var clock: Int = 473_385_600
) : BulkOnlyDrive() {
    private var answer = ByteArray(SECTOR)

    override val blockCount = 8

    override fun readBlocks(lba: Int, count: Int) = answer.copyOf(count * SECTOR)

    override fun writeBlocks(lba: Int, data: ByteArray): Boolean {
        val request = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val fields = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        when (request.get(4).toInt() and 0xFF) {
            0x04 -> fields.put(0)
            0xE6 -> fields.put(serialNumber.toByteArray(Charsets.UTF_16LE))
            0x20 -> { if (request.get(5).toInt() == 1) clock = request.getInt(6) else fields.putInt(clock) }
            0x27 -> fields.putShort(readings.size.toShort())
            0x31 -> {
                val index = request.getShort(6).toInt()
                val (time, mgdl) = readings[index]
                fields.putShort(index.toShort()).put(0).putShort(0).putInt(time).putShort(mgdl.toShort()).put(0)
            }
            else -> return false
        }
        answer = frame(fields.array().copyOf(fields.position())).copyOf(SECTOR)
        return true
    }

    private fun frame(data: ByteArray): ByteArray {
        val body = byteArrayOf(0x02, (data.size + 8).toByte(), 0, 4, 0x06) + data + 0x03
        var crc = 0xFFFF
        for (b in body) {
            for (bit in 7 downTo 0) {
                crc = if ((crc shr 15 and 1) xor (b.toInt() shr bit and 1) != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
        }
        return body + crc.toByte() + (crc shr 8).toByte()
    }
}
