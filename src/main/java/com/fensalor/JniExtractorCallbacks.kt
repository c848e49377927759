/*
 * Declares the service and characteristic calls that native extraction code makes back into
 * Kotlin: lookup, read, write, notification, MTU setup and starting an extraction.
 */
package com.fensalor

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions

internal interface JniExtractorCallbacks {
    fun getName(): String

    fun getServiceUUIDs(): Array<String>

    fun hasService(serviceUUID: String): Boolean
    fun writeCharacteristic(
        serviceUUIDString: String,
        characteristicUUIDString: String, value: ByteArray
    ): Boolean

    /**
     * The nullable result means callers must handle getting no bytes back.
     */
    fun waitForDataOnCharacteristic(characteristicUUIDString: String, timeout: Int): ByteArray?
    fun readCharacteristic(
        serviceUUIDString: String,
        characteristicUUIDString: String
    ): ByteArray?

    fun setNotificationForCharacteristic(
        serviceUUIDString: String,
        characteristicUUIDString: String,
        enable: Boolean,
        configDescriptorValue: Short
    ): Boolean

    fun setMtu(mtu: Int): Boolean

    /**
     * The default arguments of -1 and null apply only to Kotlin callers, because Java and native
     * callers must pass every argument.
     */
    fun startExtraction(
        extractorCallback: DeviceCallback,
        remainingDevices: Int = -1,
        extractorOptions: ExtractorOptions? = null
    )
}
