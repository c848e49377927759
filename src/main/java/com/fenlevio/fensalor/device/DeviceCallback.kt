package com.fenlevio.fensalor.device

import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.extractor.ExtractorOptions

interface DeviceCallback {

    /**
     * Called when the status of the device is updated.
     *
     * @param status The status that was updated.
     */
    fun onStatusUpdated(status: DeviceStatus)

    /**
     * Called when the name of the device is updated.
     *
     * @param name The name of the device.
     */
    fun onDeviceNameUpdated(name: String)

    /**
     * Called when the serialnumber of the device is updated.
     *
     * @param serialnumber The serialnumber of the device.
     */
    fun onDeviceSerialnumberUpdated(serialnumber: String)

    /**
     * Called when the progress has been updated.
     *
     * @param progress The progress.
     */
    fun onProgressUpdated(progress: Int)

    /**
     * Callback for when an error occurs. Does nothing by default.
     *
     * @param errorCode The error code.
     */
    fun onErrorOccurred(errorCode: ErrorCode) {
    }

    /**
     * Callback for when a extraction was completed.
     *
     * @param type The type of extraction file.
     * @param data The data that was extracted. Raw bytes.
     */
    fun onDeviceExtracted(type: String, data: ByteArray)

    /**
     * Callback for when extraction options are updated.
     *
     * @param options The extraction options.
     */
    fun onExtractorOptionsUpdated(options: ExtractorOptions)

    fun onErrorOccurred(code: Int)
}
