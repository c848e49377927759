package com.fensalor.devicetype

import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceType

/**
 * The native extractors that read a device type: one per type, named after the type and run over
 * its connection.
 */
internal object DeviceTypeMapper {
    private const val TYPE_PREFIX = "FENSALOR_DEVICE_"

    fun getExtractors(type: FensalorDeviceType): List<Extractor> {
        val extractorType = when (type.connectionType) {
            FensalorConnectionType.BLE -> ExtractorType.BT
            FensalorConnectionType.NFC -> ExtractorType.NFC
            FensalorConnectionType.USB -> ExtractorType.USB
        }
        return listOf(Extractor(type.name.removePrefix(TYPE_PREFIX).lowercase(), extractorType, true))
    }
}
