package com.garvelin.devicesync.testdevices

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test equipment: an insulin pump on USB serial. It keeps its serial number, model, profiles and
 * an event log, and answers the pump's framed requests (0x55, code, length, payload, time,
 * 16-bit sum) from them.
 */
class InsulinPumpLink(
    private val serialNumber: Int = 90000001,
    private val model: Int = 1000096,
    private val profiles: List<Int> = listOf(1),
    private val log: List<Entry> = emptyList(),
    private val firstSequence: Int = 100
) : UsbDeviceModel() {

    /** One log entry: its event id, four 4-byte fields, and pump time (seconds since 2008). */
    class Entry(val event: Int, val fields: ByteArray, val time: Int)

    override fun onHostBytes(data: ByteArray) {
        require(data[0] == DELIMITER && sum(data, data.size - 2) == ByteBuffer.wrap(data, data.size - 2, 2).short.toInt() and 0xFFFF)
        val payload = data.copyOfRange(3, 3 + data[2])
        when (data[1].toInt() and 0xFF) {
            0x52 -> send(frame(0x51, le(138).putInt(52, serialNumber).putInt(134, model).array(), 0))
            0xad -> send(frame(0xae, ByteArray(7).also { p -> p[0] = profiles.size.toByte(); profiles.forEachIndexed { i, id -> p[i + 1] = id.toByte() } }, 0))
            0xa8 -> send(frame(0xa9, le(12).putInt(log.size).putInt(firstSequence).putInt(firstSequence + log.size - 1).array(), 0))
            0x97 -> {
                val sequence = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).int
                val entry = log[sequence - firstSequence]
                val body = le(36).putInt(sequence).putShort(6, entry.event.toShort()).position(20).put(entry.fields).array()
                send(frame(0x7d, body, entry.time))
            }
        }
    }

    companion object {
        private const val DELIMITER = 0x55.toByte()

        private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        /** Payload and pump time are sent; the sum covers all but the delimiter and itself. */
        private fun frame(code: Int, payload: ByteArray, time: Int): ByteArray {
            val out = ByteBuffer.allocate(payload.size + 9).put(DELIMITER).put(code.toByte()).put(payload.size.toByte())
                .put(payload).putInt(time)
            return out.putShort(sum(out.array(), out.position()).toShort()).array()
        }

        private fun sum(data: ByteArray, end: Int) = (1 until end).sumOf { data[it].toInt() and 0xFF } and 0xFFFF

        fun fields(vararg values: Number): ByteArray = le(16).apply {
            values.forEach { if (it is Float) putFloat(it) else putInt(it.toInt()) }
        }.array()

        /** A blood glucose reading the pump logged. */
        fun bgReading(mgdl: Int, time: Int) = Entry(16, fields(mgdl shl 16), time)

        /** A completed bolus: id, insulin on board, units delivered. */
        fun bolusCompleted(id: Int, units: Float, time: Int) = Entry(20, fields(id, 0f, units), time)

        fun cartridgeFilled(time: Int) = Entry(33, fields(), time)
    }
}
