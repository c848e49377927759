package com.garvelin.devicesync.testdevices

import java.nio.ByteBuffer

/**
 * Test equipment: an insulin pump behind its USB link stick, in the plain exchange the pump-link
 * SDK stand-in speaks: identify answers product number, serial number and clock; read answers
 * the history pages after the page numbers asked for, then the last page numbers. Each answer is
 * a 4-byte length and data, in 64-byte packets.
 */
class PumpLinkStick(
    private val productNumber: String = "554",
    private val serialNumber: String = "PUMP554",
    private val clock: Long = 1_420_200_000_000,
    private val historyPages: List<ByteArray> = List(3) { page -> ByteArray(32) { (page * 32 + it).toByte() } }
) : UsbDeviceModel() {
    val requestedFromPage = mutableListOf<Long>()

    override fun onHostBytes(data: ByteArray) {
        val request = ByteBuffer.wrap(data)
        val answer = when (request.get().toInt().toChar()) {
            'I' -> "$productNumber\n$serialNumber\n".toByteArray() + ByteBuffer.allocate(8).putLong(clock).array()
            'R' -> {
                val from = request.long
                requestedFromPage += from
                historyPages.drop(from.toInt()).fold(ByteArray(0)) { all, page -> all + page } +
                    ByteBuffer.allocate(16).putLong(historyPages.size.toLong()).putLong(historyPages.size.toLong()).array()
            }
            else -> return
        }
        val framed = ByteBuffer.allocate(4).putInt(answer.size).array() + answer
        framed.toList().chunked(64).forEach { send(it.toByteArray()) }
    }
}
