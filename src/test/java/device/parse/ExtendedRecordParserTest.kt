/*
 * Builds binary dose records by hand and checks what the parsers read back from them. Each record
 * is a 4-byte little-endian header, holding the flags and the fixed sequence number 7, followed by
 * fields in the order of their flag bits. ExtendedRecordParser reads fields according to both the
 * flags and the firmware in the injector config. FullRecordParser and BolusRecordParser are
 * checked for reading sequence bytes above 127 as unsigned values.
 */
package device.parse

import com.priveren.ddcs.lillydevice.insulin.InjectorConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtendedRecordParserTest {

    private fun record(flags: Int, vararg fields: ByteArray): ByteArray {
        val head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort(flags.toShort()).putShort(7).array()
        // Fields are appended in argument order, and that order must match the ascending flag
        // bits, or the parser reads the wrong bytes.
        return fields.fold(head) { acc, f -> acc + f }
    }

    /**
     * Writes the lowest byte first and keeps only size bytes. For example, le(300, 4) gives 44, 1,
     * 0, 0.
     */
    private fun le(value: Long, size: Int) = ByteArray(size) { i -> (value shr (8 * i)).toByte() }

    @Test
    fun penDoseRecordGivesUnitsCounterAndTime() {
        val time = 1_700_000_000_000L
        // units (bit 0), counter (bit 7), timestamp (bit 8)
        val bytes = record(0x0181, le(12, 2), le(300, 4), le(time, 6))

        val dose = ExtendedRecordParser(InjectorConfig.getTempoSmartButtonV5Config()).parse(bytes)

        assertEquals(7, dose.sequenceNumber)
        assertEquals(12, dose.units)
        assertEquals(300, dose.counter.value)
        assertEquals(time, dose.timestampMillis)
        // Bit 4 is clear, so there is no bolus id, and it stays null.
        assertNull(dose.bolusId)
    }

    @Test
    fun priorityIsReadOnlyFromNewerFirmware() {
        // bolus id (bit 4), priority (bit 9)
        val bytes = record(0x0210, le(42, 2), le(3, 2))

        val v6 = ExtendedRecordParser(InjectorConfig.getTempoPenV6Config()).parse(bytes)
        assertEquals(42, v6.bolusId)
        assertEquals(3, v6.priority)

        val old = ExtendedRecordParser(InjectorConfig.builder().setFirmwareVersion("4.0").build()).parse(bytes)
        // With firmware "4.0", priority stays 0 even though bit 9 is set.
        assertEquals(0, old.priority)
    }

    @Test
    fun priorityAfterTimestampIsReadFromItsOwnBytes() {
        // timestamp (bit 8), priority (bit 9)
        val bytes = record(0x0300, le(1_700_000_000_000L, 6), le(3, 2))

        // Reading 3 means the parser moved past the 6 timestamp bytes before reading the priority.
        assertEquals(3, ExtendedRecordParser(InjectorConfig.getTempoPenV6Config()).parse(bytes).priority)
    }

    @Test
    fun fullRecordSpansKeepSequenceBytesOver127() {
        // marker (bit 4): offset sequence 200, rate, marker sequence 130
        val bytes = record(0x10, byteArrayOf(200.toByte()) + le(60, 4), byteArrayOf(0), byteArrayOf(130.toByte()) + le(90, 4))

        val reading = FullRecordParser().parse(bytes, HashMap<Any, Any>(), HashMap<Any, Any>())

        assertEquals(200, reading.offset.end)
        assertEquals(130, reading.marker.end)
    }

    @Test
    fun bolusRecordSampleKeepsTheSequenceByte255() {
        val bytes = record(1, byteArrayOf(255.toByte()) + le(60, 4))

        // 255 is stored as the byte -1, and it must still count as the maximum end.
        assertTrue(BolusRecordParser().parse(bytes, HashMap<Any, Any>()).sample.isMaxEnd)
    }
}
