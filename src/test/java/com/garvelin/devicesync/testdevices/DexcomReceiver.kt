package com.garvelin.devicesync.testdevices

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test equipment: a CGM receiver on USB serial. It keeps glucose values, meter readings and
 * carb events as records in database pages and answers the receiver's framed commands
 * (SOF, length, command, payload, CRC-16) from them.
 */
open class DexcomReceiver(
    private val apiVersion: String = "3.0.0",
    private val serialNumber: String = "SM40000001",
    /** Receiver clock, seconds since the receiver's epoch. */
    private val systemTime: Int = 400_000_000,
    private val displayOffset: Int = 0,
    private val units: Int = 1,
    /** (seconds before systemTime, mg/dL, trend) */
    private val egvs: List<Triple<Int, Int, Int>> = emptyList(),
    /** (seconds before systemTime, mg/dL) */
    private val meterReadings: List<Pair<Int, Int>> = emptyList(),
    /** (seconds before systemTime, grams) */
    private val carbs: List<Pair<Int, Int>> = emptyList(),
    /** (seconds before systemTime, event type, value), after the carbs */
    private val events: List<Triple<Int, Int, Int>> = emptyList()
) : UsbDeviceModel() {

    override fun onHostBytes(data: ByteArray) {
        check(data[0].toInt() == 1 && crc(data, data.size - 2).contentEquals(data.copyOfRange(data.size - 2, data.size))) { "bad frame" }
        val payload = data.copyOfRange(4, data.size - 2)
        val answer = when (data[3].toInt()) {
            0x0b -> "<FirmwareHeader SchemaVersion='1' ApiVersion='$apiVersion' ProductName='Receiver' />".toByteArray()
            0x22 -> le(4).putInt(systemTime).array()
            0x1d -> le(4).putInt(displayOffset).array()
            0x25 -> byteArrayOf(units.toByte())
            0x10 -> le(8).apply { if (records(payload[0].toInt()).isEmpty()) putInt(-1).putInt(-1) else putInt(0).putInt(0) }.array()
            0x11 -> page(payload[0].toInt(), ByteBuffer.wrap(payload, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            else -> return send(frame(0x04, ByteArray(0)))
        }
        send(frame(0x01, answer))
    }

    private fun records(type: Int): List<ByteArray> = when (type) {
        MANUFACTURING -> listOf("<ManufacturingParameters SerialNumber='$serialNumber' HardwarePartNumber='1' />".toByteArray())
        EGV -> egvs.map { (ago, mgdl, trend) ->
            // Receivers before API 3 (G4) keep 13-byte records: times, value, trend and a CRC.
            val g4 = apiVersion < "3"
            le(if (g4) G4_EGV_SIZE else EGV_SIZE).putInt(systemTime - ago).putInt(systemTime - ago + displayOffset).putShort(mgdl.toShort())
                .apply { if (g4) put(trend.toByte()) else putInt(14, systemTime - ago).put(20, trend.toByte()) }.array()
        }
        METER -> meterReadings.map { (ago, mgdl) ->
            le(METER_SIZE).putInt(systemTime - ago).putInt(systemTime - ago + displayOffset).putShort(mgdl.toShort())
                .putInt(11, systemTime - ago).array()
        }
        EVENT -> (carbs.map { (ago, grams) -> Triple(ago, 1, grams) } + events).map { (ago, type, value) ->
            le(EVENT_SIZE).putInt(systemTime - ago).putInt(systemTime - ago + displayOffset).put(type.toByte()).put(0)
                .putInt(systemTime - ago).putInt(value).array()
        }
        else -> emptyList()
    }

    /** One page holds all records of a type. */
    private fun page(type: Int, number: Int): ByteArray {
        val records = records(type)
        val header = le(HEADER_SIZE).putInt(0).putInt(records.size).put(type.toByte()).put(1).putInt(number).array()
        crc(header, HEADER_SIZE - 2).copyInto(header, HEADER_SIZE - 2)
        return records.fold(header) { page, record -> page + record }
    }

    companion object {
        private const val MANUFACTURING = 0x00
        private const val EGV = 0x04
        private const val METER = 0x0A
        private const val EVENT = 0x0B
        private const val HEADER_SIZE = 28
        private const val EGV_SIZE = 23
        private const val G4_EGV_SIZE = 13
        private const val METER_SIZE = 21
        private const val EVENT_SIZE = 20

        private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

        private fun frame(command: Int, payload: ByteArray): ByteArray {
            val length = payload.size + 6
            val body = byteArrayOf(1, length.toByte(), (length shr 8).toByte(), command.toByte()) + payload
            return body + crc(body, body.size)
        }

        /** CRC-16/CCITT (XModem), low byte first. */
        fun crc(data: ByteArray, length: Int): ByteArray {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
            }
            return byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }
    }
}
