/*
 * Bridges Android NFC tag discovery to native extraction code and relays device events back to a
 * PortHandlerCallback. connectTag checks the tag's tech list, wraps the tag in an NfcV, NfcF or
 * IsoDep-based device, connects and initializes it, then passes the device and tag ID to a native
 * nfcDeviceConnected overload. The device then reports through the DeviceCallback methods here,
 * which forward progress, status, errors and extracted data to the callback. The medication GUID
 * stored at connect time is prefixed onto every extracted payload.
 */
package com.fenlevio.fensalor.port.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.device.DeviceStatus
import com.fenlevio.fensalor.device.nfc.NfcFDevice
import com.fenlevio.fensalor.device.nfc.NfcNdefDevice
import com.fenlevio.fensalor.device.nfc.NfcVDevice
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fenlevio.fensalor.port.PortHandlerStatus

import com.fenlevio.fensalor.device.Device

import java.nio.charset.StandardCharsets

import com.fenlevio.fensalor.device.nfc.NfaProtocol
import com.fenlevio.fensalor.device.nfc.TargetType

import com.fenlevio.fensalor.port.PortHandlerCallback

import timber.log.Timber

class NfcPortHandler(private val callback: PortHandlerCallback): DeviceCallback {
    private var device: Device? = null
    private var deviceInfo : DeviceInfo? = null
    private var medicationGuid: String? = null
    /**
     * Picks the wrapper by priority: NfcV first, then NfcF, otherwise IsoDep, so a tag listing
     * both NfcV and NfcF becomes an NfcVDevice. The IsoDep branch is reached from connectTag only
     * after isSupportedTag, which requires IsoDep to be listed in that case.
     */
    private fun createDevice(tag: Tag): Device {
        lateinit var device: Device

        if(tag.techList.contains(NfcV::class.java.name)) {
            val nfcV = NfcV.get(tag)
            Timber.d("Detected NFC V device with tag tech ${nfcV.toString()}")
            device = NfcVDevice(this, nfcV)
        } else if(tag.techList.contains(NfcF::class.java.name)) {
            val nfcF = NfcF.get(tag)
            Timber.d("Detected NFC F device with tag tech ${nfcF.toString()}")
            device =  NfcFDevice(this, nfcF)
        }
        else {
            device = NfcNdefDevice(this, IsoDep.get(tag))
        }
        return device
    }

    /**
     * Accepts the tag if any one of these techs is listed; Ndef counts only together with IsoDep.
     */
    private fun isSupportedTag(tag: Tag) =
        (tag.techList.contains(Ndef::class.java.name) && tag.techList.contains(IsoDep::class.java.name)) ||
        tag.techList.contains(NfcV::class.java.name) ||
        tag.techList.contains(IsoDep::class.java.name) ||
        tag.techList.contains(NfcF::class.java.name)


    fun isAvailable() = true

    /**
     * Unsupported tags are ignored without any callback. The GUID is stored before connecting so
     * that later extracted data can carry it. If connect or initialize returns false, nothing is
     * reported and the native side is not called.
     */
    fun connectTag(tag: Tag, medicationGuid: String?) {
        if(isSupportedTag(tag)) {
            this.medicationGuid = medicationGuid
            device = createDevice(tag)

            device?.let { device ->
                if(device.connect()) {
                    if(device.initialize()) {
                        callback.onStatusUpdated(PortHandlerStatus.DEVICE_CONNECTED)

                        if(device is NfcNdefDevice) {
                            // The target type goes into the parameter named nfaProtocol and the
                            // NFA protocol goes into protocol. deviceOk is true only for the
                            // IsoDep-based device, and the smart cast selects the matching native
                            // overload.
                            nfcDeviceConnected(device, this, TargetType.TARGET_TYPE_ISO14443_3A.type, NfaProtocol.NFA_PROTOCOL_ISO_DEP.type, true, tag.id)
                        }
                        else if(device is NfcFDevice) {
                            nfcDeviceConnected(device, this, TargetType.TARGET_TYPE_FELICA.type, NfaProtocol.NFA_PROTOCOL_T3T.type, false, tag.id)
                        }
                        else if(device is NfcVDevice) {
                            nfcDeviceConnected(device, this, TargetType.TARGET_TYPE_ISO15693.type, NfaProtocol.NFA_PROTOCOL_15693.type, false, tag.id)
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented in native code. The three overloads differ only in the type of the device
     * parameter.
     */
    private external fun nfcDeviceConnected(device: NfcNdefDevice, callback: DeviceCallback, nfaProtocol:Int, protocol: Int, deviceOk: Boolean, tagId: ByteArray)
    private external fun nfcDeviceConnected(device: NfcVDevice, callback: DeviceCallback, nfaProtocol:Int, protocol: Int, deviceOk: Boolean, tagId: ByteArray)
    private external fun nfcDeviceConnected(device: NfcFDevice, callback: DeviceCallback, nfaProtocol:Int, protocol: Int, deviceOk: Boolean, tagId: ByteArray)


    fun onReset() {
    }

    fun disconnect() {
        device?.disconnect()
    }

    /**
     * Puts the UTF-8 bytes of "!TAG!MEDICATIONGUID!" and the GUID directly in front of the data,
     * with no separator. For GUID "ab" and data [1, 2], the result is the bytes of
     * "!TAG!MEDICATIONGUID!ab" followed by 1 and 2. Without a GUID, the data passes through
     * unchanged.
     */
    override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
        var result = data
        medicationGuid?.let {
            val guidSection = "!TAG!MEDICATIONGUID!$it".toByteArray(StandardCharsets.UTF_8)
            result = guidSection + data
        }
        callback.onDeviceExtracted("nfc", extractorName, result)
    }

    override fun onDeviceNameUpdated(newDeviceName: String) {
        // deviceInfo is changed in place and the same object is passed on. While it is null, the
        // new name is dropped.
        deviceInfo?.apply {
            this.name = newDeviceName
            callback.onDeviceInfoUpdated(this)
        }
    }

    override fun onDeviceSerialnumberUpdated(newSerialnumber: String) {
        deviceInfo?.apply {
            this.serialnumber = newSerialnumber
            callback.onDeviceInfoUpdated(this)
        }
    }

    override fun onExtractorOptionsUpdated(extractorOptions: ExtractorOptions) {
    }

    override fun onErrorOccurred(errorCode: ErrorCode) {
        // Sends the enum's ordinal, its position in ErrorCode's declaration order, as the numeric
        // code, always under EXTRACTION_FAILED.
        callback.onErrorOccurred(BaseError.EXTRACTION_FAILED, errorCode.ordinal)
    }

    override fun onProgressUpdated(progress: Int) {
        callback.onProgressUpdated(progress)
    }

    override fun onStatusUpdated(status: DeviceStatus) {
        // Only these three statuses are forwarded. Every other DeviceStatus is dropped.
        when (status) {
            DeviceStatus.EXTRACTING -> callback.onStatusUpdated(PortHandlerStatus.EXTRACTING)
            DeviceStatus.DEVICE_CONNECTED -> callback.onStatusUpdated(PortHandlerStatus.DEVICE_CONNECTED)
            DeviceStatus.EXTRACTION_DONE -> callback.onStatusUpdated(PortHandlerStatus.EXTRACTION_DONE)
            else -> {}
        }
    }

    override fun onErrorOccurred(errorCode: Int) {
        callback.onErrorOccurred(BaseError.EXTRACTION_FAILED, errorCode)
    }

    companion object
}
