/*
 * Models the events an extractor run can report as one sealed hierarchy, so a `when` over it can
 * be exhaustive. Most cases wrap a single value, and one is a payload-free singleton. Only the
 * extracted-bytes case needs custom equality.
 */
package com.fensalor.event

import com.fenlevio.fensalor.device.DeviceStatus
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.network.FensalorUploadDeviceDataResponse
import com.fensalor.network.FensalorUploadResponse

sealed interface FensalorExtractorEvent {
    /**
     * The generated data-class equals and hashCode would compare the ByteArray by identity, so
     * both are overridden.
     */
    data class DeviceExtractData(
        val name: String,
        val data: ByteArray,
    ) : FensalorExtractorEvent {
        // The byte array is compared by content, not by reference
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Rejects null and any other event case before the cast below.
            if (javaClass != other?.javaClass) return false

            other as DeviceExtractData

            if (name != other.name) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int {
            // Agrees with equals, so equal names and equal bytes give equal hashes; for example,
            // name hash 2 and content hash 5 give 2*31+5 = 67.
            return name.hashCode() * 31 + data.contentHashCode()
        }
    }

    data class DeviceUploaded(
        val data: FensalorUploadDeviceDataResponse
    ) : FensalorExtractorEvent

    data class UploadResponse(
        val data: FensalorUploadResponse
    ) : FensalorExtractorEvent

    data class DeviceStatusUpdated(
        val status: DeviceStatus
    ) : FensalorExtractorEvent

    data class DeviceError(
        val error: FensalorError.DeviceError
    ) : FensalorExtractorEvent

    data class ProgressUpdated(
        val percent: Int
    ) : FensalorExtractorEvent

    data class DeviceNameUpdated(
        val name: String
    ) : FensalorExtractorEvent

    data class DeviceSerialnumberUpdated(
        val serialNumber: String
    ) : FensalorExtractorEvent

    data class ExtractorOptionsUpdated(
        val data: ExtractorOptionsEvents
    ) : FensalorExtractorEvent

    data object SelectInsulinPenRequest : FensalorExtractorEvent

    data class ExtractionProcessUpdate(
        val isExtracting: Boolean
    ) : FensalorExtractorEvent
}
