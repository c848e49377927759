/*
 * Packs one device's metadata, dose records and event records into a single byte array.
 * `serialize` replaces the shared `output` stream, then writes a metadata section, a values
 * section and an events section in that order, each opened by a tag string from the tag constants.
 * Every field is written in a fixed order: integers as little-endian bytes, dates and record
 * strings as UTF-8 text ending in a zero byte, and nulls replaced by a default (0, false or "-").
 * All private writers use `output`, so they only work after `serialize` has set it, and two
 * overlapping calls on one instance would write into the same stream.
 */
package com.garvelin.devicesync.metersync.lilly

import timing.TimeDefaults
import com.priveren.ddcs.lillydevice.common.DeviceInfo2
import com.priveren.ddcs.lillydevice.insulin.Reading
import app.insulin.GlucoseReading
import app.insulin.MedicationType
import java.io.ByteArrayOutputStream
import java.time.Instant

class LillyDataSerializer {

    /**
     * Written in place of `TimeDefaults.DEFAULT_INSTANT`; after 'T' is replaced by a space it
     * becomes "0001-01-01 00:00:00Z".
     */
    private val iOSDistantPast = Instant.parse("0001-01-01T00:00:00.00Z")

    /**
     * A new stream is assigned on each `serialize` call; calling a writer before the first call
     * throws `UninitializedPropertyAccessException`.
     */
    private lateinit var output: ByteArrayOutputStream

    /**
     * Field order is the record layout, so moving, adding or removing a write shifts every later
     * byte. A null `status` or `sample` still writes all its fields, as 0, false or "-".
     */
    private fun serializeEvent(event: Reading) {
        writeInt16(event.sequenceNumber)
        writeInt32(event.status?.sequence)
        writeIsoDateTime(event.status?.time)
        writeInt32(event.sample?.start)
        writeInt8(event.sample?.end)
        writeBool(event.sample?.isMaxEnd)
        writeStringWithNullTermination(event.label)
        writeInt16(event.count)
        writeIsoDateTime(event.endTime)
        writeIsoDateTime(event.startTime)
        writeInt32(event.flags)
    }

    private fun serializeEvents(events: List<Reading>) {
        // An empty list writes nothing, not even the tag, so the events section is simply absent.
        if (events.isEmpty()) {
            return
        }

        writeString(TAG_EVENTS)
        events.forEach { serializeEvent(it) }
    }

    /**
     * Every nullable nested object (anchor, offset, marker, dose) still writes all its fields, so
     * each record has the same sequence of fields whatever is missing.
     */
    private fun serializeInsulinDose(dose: GlucoseReading) {
        writeInt16(dose.getSequenceNumber())
        writeFloat32(dose.getRate())
        writeInt8(dose.getRawRate())
        writeInt8(dose.getSource()?.ordinal)
        writeInt16(dose.getFlags()?.value)
        writeInt32(dose.getAnchor()?.sequence)
        writeIsoDateTime(dose.getAnchor()?.time)
        writeInt32(dose.getOffset()?.start)
        writeInt8(dose.getOffset()?.end)
        writeBool(dose.getOffset()?.isMaxEnd)
        writeInt32(dose.getCalibrationAnchor()?.sequence)
        writeIsoDateTime(dose.getCalibrationAnchor()?.time)
        writeInt32(dose.getMarker()?.start)
        writeInt8(dose.getMarker()?.end)
        writeBool(dose.getMarker()?.isMaxEnd)
        writeBool(dose.isValid())
        writeBool(dose.isFlagged())
        writeIsoDateTime(dose.getTrendTime())
        writeIsoDateTime(dose.getTimestamp())
        writeInt32(dose.getTrendIndex())
        writeStringWithNullTermination(dose.getSensorId())
        writeStringWithNullTermination(dose.getNote())
        writeStringWithNullTermination(dose.getTransmitterId())
        writeFloat32(dose.getMeasurement())
        writeInt16(dose.getRawMeasurement())
        writeInt16(dose.getStatus()?.value)
        writeFloat32(dose.getCalibratedValue())
        writeInt8(dose.getRawValue())
        // Both medication fields default to `MedicationType.UNIDENTIFIED.value` rather than 0 when
        // absent.
        writeInt16(dose.getDose()?.secondaryMedication?.value, MedicationType.UNIDENTIFIED.value)
        writeInt16(dose.getDose()?.medication?.value, MedicationType.UNIDENTIFIED.value)
        writeInt16(dose.getDose()?.index)
        writeInt16(dose.getDose()?.kind)
        writeInt16(dose.getDose()?.units)
        writeInt16(dose.getDose()?.bolusId)
        writeInt8(dose.getDose()?.site?.value)
        writeBool(dose.getDose()?.isDelivered)
        writeInt16(dose.getDose()?.priority)
        writeInt16(dose.getDose()?.flags?.value)
        writeInt32(dose.getDose()?.counter?.value)
        writeInt8(dose.getDose()?.insulinType?.value)
        writeLong64(dose.getDose()?.timestampMillis)
    }

    private fun serializeInsulinDoses(doses: List<GlucoseReading>) {
        // As with events, an empty list omits the values tag entirely.
        if (doses.isEmpty()) {
            return
        }

        writeString(TAG_VALUES)
        doses.forEach { serializeInsulinDose(it) }
    }


    /**
     * Tags and values are written back to back with no terminator, so the next tag's text is the
     * only boundary between a value and what follows.
     */
    private fun serializeMetaData(
        name: String,
        deviceInfo: DeviceInfo2
    ) {
        writeString(TAG_EXPORT)
        writeString(TAG_SERIAL)
        writeString(deviceInfo.serialNumber)

        writeString(TAG_NAME)
        writeString(name)

        writeString(TAG_UUID)
        // Null falls back to the default, so this field is always "-".
        writeString(null)

        writeString(TAG_MODEL)
        writeString(deviceInfo.modelName)

        writeString(TAG_SYSID)
        writeString(deviceInfo.address.toString())

        writeString(TAG_FWREV)
        writeString(deviceInfo.firmwareVersion)

        writeString(TAG_MANUFACTURER)
        writeString(deviceInfo.manufacturer)

        writeString(TAG_SWREV)
        writeString(deviceInfo.softwareVersion)

        writeString(TAG_HWREV)
        writeString(deviceInfo.hardwareVersion)
    }

    private fun writeBool(bool: Boolean?) {
        // Both null and false become 0; true becomes 1.
        writeInt8(if (bool == true) 1 else 0)
    }

    private fun writeFloat32(maybeFloat: Float?, default: Float = 0.0F) {
        val value = maybeFloat ?: default
        // Writes the IEEE 754 bit pattern, for example 1.0f is 0x3F800000 and is written as 00 00
        // 80 3F.
        val asIntBits = value.toBits()
        writeInt(asIntBits, 32)
    }

    private fun writeInt16(maybeInt: Int?, default: Int = 0) {
        val value = maybeInt ?: default
        writeInt(value, 16)
    }

    private fun writeInt32(maybeInt: Int?, default: Int = 0) {
        val value = maybeInt ?: default
        writeInt(value, 32)
    }

    private fun writeInt8(maybeInt: Int?, default: Int = 0) {
        val value = maybeInt ?: default
        writeInt(value, 8)
    }

    // Writes the lowest `bits` bits of the value, least significant byte first.
    private fun writeInt(int: Int, bits: Int) {
        // For example, `writeInt(0x1234, 16)` writes 0x34 then 0x12. `OutputStream.write(int)`
        // keeps only the low 8 bits, so no mask is needed; -1 with 8 bits writes 0xFF.
        for (i in 0 until bits step 8) {
            val last8 = int shr i
            output.write(last8)
        }
    }

    private fun writeLong64(maybeLong: Long?, default: Long = 0) {
        val value = maybeLong ?: default
        // The same little-endian layout as `writeInt`, over 8 bytes; `toByte` keeps only the low 8
        // bits of each shifted value.
        val bytes = byteArrayOf(
            value.toByte(),
            (value shr 8).toByte(),
            (value shr 16).toByte(),
            (value shr 24).toByte(),
            (value shr 32).toByte(),
            (value shr 40).toByte(),
            (value shr 48).toByte(),
            (value shr 56).toByte()
        )
        output.write(bytes)
    }

    // The distant-past sentinel is written as the iOS distant-past date.
    @Suppress("SameParameterValue")
    private fun writeIsoDateTime(instant: Instant?) {
        // A null instant takes the else branch, and `writeStringWithNullTermination` then writes
        // "-".
        if (instant == TimeDefaults.DEFAULT_INSTANT) {
            writeStringWithNullTermination(iOSDistantPast.toString().replace('T', ' '))
        } else {
            // `Instant.toString` gives ISO-8601 UTC text ending in 'Z'; only the 'T' separator is
            // turned into a space.
            writeStringWithNullTermination(instant?.toString()?.replace('T', ' '))
        }
    }

    @Suppress("SameParameterValue")
    private fun writeString(maybeString: String?, default: String = "-") {
        val value = maybeString ?: default
        // No terminator is written; only tags and metadata values use this directly.
        output.write(value.toByteArray(charset = Charsets.UTF_8))
    }

    @Suppress("SameParameterValue")
    private fun writeStringWithNullTermination(maybeString: String?, default: String = "-") {
        writeString(maybeString, default)
        // One zero byte marks the end of the string.
        output.write('\u0000'.code)
    }

    fun serialize(
        name: String,
        deviceInfo: DeviceInfo2,
        insulinDoses: List<GlucoseReading>,
        events: List<Reading>
    ): ByteArray {
        // A fresh stream is needed here; without it, a second call would append after the first
        // call's bytes.
        output = ByteArrayOutputStream()

        serializeMetaData(name, deviceInfo)
        serializeInsulinDoses(insulinDoses)
        serializeEvents(events)
        // The metadata section is always present, even when both lists are empty.
        val result = output.toByteArray()
        output.close()
        return result
    }

}
