package com.garvelin.devicesync.testdevices

/**
 * Test equipment: a blood glucose meter on USB HID. It announces itself with ENQ, then sends its
 * records one text frame per acknowledgement (header, patient, one result per reading,
 * terminator), each frame cut into 64-byte reports of a 4-byte report header and data.
 */
class ContourUsbMeter(
    private val serialNumber: String = "7390-1234567",
    /** (time as yyyyMMddHHmm in GMT, mg/dL) */
    readings: List<Pair<String, Int>>,
    private val clock: String = "201501021304"
) : UsbDeviceModel() {
    private val records = listOf(
        listOf("H", "\\^&", "", "id", "Bayer7390^01.24^$serialNumber^7403-", "A=1", "0", "", "", "", "", "", "1", clock).joinToString("|"),
        "P|1"
    ) + readings.mapIndexed { i, (time, mgdl) -> "R|${i + 1}|^^^Glucose|$mgdl|mg/dL^P||||$time" } + "L|1||N"
    private var next = 0
    val received = mutableListOf<Int>()

    init {
        send(report(byteArrayOf(ENQ)))
    }

    override fun onHostBytes(data: ByteArray) {
        val code = data[4].toInt()
        received += code
        when {
            code == ACK && next < records.size -> sendFrame(next++)
            code == NAK && next > 0 -> sendFrame(next - 1)
        }
    }

    private fun sendFrame(index: Int) {
        val body = "${(index + 1) % 8}${records[index]}\r".toByteArray() + ETX
        val checksum = "%02X".format(body.sumOf { it.toInt() and 0xFF } and 0xFF)
        val frame = byteArrayOf(STX) + body + checksum.toByteArray() + "\r\n".toByteArray()
        frame.toList().chunked(60).forEach { send(report(it.toByteArray())) }
    }

    private fun report(data: ByteArray) = byteArrayOf('A'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), data.size.toByte()) + data + ByteArray(60 - data.size)

    companion object {
        const val STX: Byte = 2
        const val ETX: Byte = 3
        const val ENQ: Byte = 5
        const val ACK = 6
        const val NAK = 0x15
        const val EOT = 4
    }
}
