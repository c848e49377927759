/*
 * Scans for Bluetooth LE devices, keeps those whose advertised service UUIDs or names are
 * registered with BtGattDevice, and extracts data from the one the caller picks. Callers check the
 * adapter, start a scan, receive device lists through PortHandlerCallback, then call
 * connectDevice; release stops scanning and drops all state. The handler also acts as the
 * DeviceCallback of the connected device, turning its errors, statuses, progress, info changes and
 * extracted data into PortHandlerCallback calls.
 */
package com.fenlevio.fensalor.port.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.fenlevio.fensalor.port.PortHandlerCallback
import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.device.DeviceStatus
import com.fenlevio.fensalor.device.bt.BtGattDevice
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fenlevio.fensalor.port.PortHandlerStatus
import timber.log.Timber

@Suppress("TooManyFunctions")
class BtPortHandler(
    private val applicationContext: Context,
    private val callback: PortHandlerCallback,
    private val extractors: List<Extractor>
) : DeviceCallback {

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var scanning = false
    private var scanCallback: ScanCallback? = null
    private var leScanCallback: BluetoothAdapter.LeScanCallback? = null

    private val devices = HashMap<DeviceInfo, BtGattDevice>()
    private var selectedDevice: DeviceInfo? = null

    private val partialUuid16List = 2
    private val completeUuid16List = 3
    private val partialUuid128List = 6
    private val completeUuid128List = 7
    private val uuid128Length = 16

    /**
     * True when fine location has not been granted, which checkAdapter treats as the error case.
     */
    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED

    private fun isAdapterMissing(bluetoothAdapter: BluetoothAdapter?) = bluetoothAdapter == null

    private fun isAdapterDisabled(bluetoothAdapter: BluetoothAdapter) = !bluetoothAdapter.isEnabled

    @SuppressLint("MissingPermission")
    private fun addCandidateDevice(
        bluetoothDevice: BluetoothDevice?,
        uuids: List<ParcelUuid>?
    ) {
        if (bluetoothDevice == null) {
            return
        }

        val deviceInfo = DeviceInfo(bluetoothDevice.name ?: UNKNOWN_DEVICE_NAME, bluetoothDevice.address)
        // Results whose DeviceInfo is already a key are ignored, so a device seen again is not
        // rebuilt or announced twice.
        if (isKnownDevice(deviceInfo)) {
            return
        }

        if (isBleCandidate(bluetoothDevice, uuids)) {
            Timber.d("Found a ble candidate device with name %s", deviceInfo.name)
            val btGattDevice = BtGattDevice(applicationContext, bluetoothDevice)
            devices[deviceInfo] = btGattDevice
            // The listener receives the live key set of the map, not a copy, after every new
            // candidate.
            callback.onDeviceListUpdated(devices.keys)
        }
    }

    private fun isKnownDevice(deviceInfo: DeviceInfo) = devices.containsKey(deviceInfo)

    @SuppressLint("MissingPermission")
    private fun isBleCandidate(
        bluetoothDevice: BluetoothDevice,
        scanUuids: List<ParcelUuid>?
    ): Boolean {
        // A null UUID list counts as no match and a null name yields false, so a device with
        // neither is never added.
        return scanUuids?.any { isSupportedUuid(it) } == true ||
            bluetoothDevice.name?.let { BtGattDevice.hasRegisteredBleName(it) } ?: false
    }

    private fun isSupportedUuid(uuid: ParcelUuid) = BtGattDevice.hasRegisteredUUIDBle(uuid.toString())

    @SuppressLint("MissingPermission")
    private fun beginScan() {
        // Both calls do nothing when no adapter or LE scanner is available.
        bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
    }

    @SuppressLint("MissingPermission")
    private fun endScan() {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun checkDefaultAdapter(): Boolean {
        return checkAdapter(BluetoothAdapter.getDefaultAdapter())
    }

    /**
     * Checks run in order (missing adapter, disabled adapter, missing location permission), and
     * only the first failure is reported, as FENSALOR_FAILED with the ErrorCode ordinal; true
     * means all checks passed.
     */
    fun checkAdapter(bluetoothAdapter: BluetoothAdapter?): Boolean {
        when {
            isAdapterMissing(bluetoothAdapter) -> {
                callback.onErrorOccurred(BaseError.FENSALOR_FAILED, ErrorCode.BT_NOT_SUPPORTED.ordinal)
                return false
            }
            isAdapterDisabled(bluetoothAdapter!!) -> {
                callback.onErrorOccurred(BaseError.FENSALOR_FAILED, ErrorCode.BT_DISABLED.ordinal)
                return false
            }
            hasLocationPermission() -> {
                callback.onErrorOccurred(
                    BaseError.FENSALOR_FAILED,
                    ErrorCode.BT_PERMISSION_FINE_LOCATION_MISSING.ordinal
                )
                return false
            }
        }

        return true
    }

    fun connectDevice(deviceInfo: DeviceInfo) {
        // Once selectedDevice is set, later calls return at once until release clears it, so only
        // one device is handled at a time.
        if (selectedDevice != null) {
            return
        }

        selectedDevice = deviceInfo
        val gattDevice = devices[deviceInfo]
        gattDevice?.let {
            endScan()
            // If connect or service discovery fails, the method returns without a status update
            // and the device stays selected.
            if (!it.connect()) {
                return
            }

            if (!it.discoverServices()) {
                return
            }

            callback.onStatusUpdated(PortHandlerStatus.DEVICE_CONNECTED)
            // Passing this makes the device report back through the DeviceCallback overrides
            // below; the device is closed once startExtraction returns.
            it.startExtraction(this, 0)
            it.close()
        }
    }

    fun startDefaultScan() {
        startScan(BluetoothAdapter.getDefaultAdapter())
    }

    fun startScan(bluetoothAdapter: BluetoothAdapter?) {
        // An earlier scan is stopped with the old callback and adapter before both fields are
        // replaced, since endScan reads them.
        if (scanning) {
            endScan()
        }
        this.bluetoothAdapter = bluetoothAdapter

        scanCallback = object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Timber.d("Scanning failed")
            }

            // Each result's device and advertised service UUIDs go to addCandidateDevice, which
            // filters out known and unsupported devices.
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                addCandidateDevice(
                    result?.device, result?.scanRecord?.serviceUuids
                )
            }
        }
        leScanCallback = null

        beginScan()
        scanning = true
    }

    fun release() {
        endScan()
        bluetoothAdapter = null
        // The selected device is closed before devices.clear(), because it is found through that
        // map.
        selectedDevice?.let { devices[it]?.close() }
        selectedDevice = null
        devices.clear()
        scanning = false
    }

    /**
     * Enum errors from the device are reported as FENSALOR_FAILED with the constant's ordinal.
     */
    override fun onErrorOccurred(errorCode: ErrorCode) {
        callback.onErrorOccurred(BaseError.FENSALOR_FAILED, errorCode.ordinal)
    }

    /**
     * Raw integer codes pass through unchanged under EXTRACTION_FAILED.
     */
    override fun onErrorOccurred(errorCode: Int) {
        callback.onErrorOccurred(BaseError.EXTRACTION_FAILED, errorCode)
    }

    override fun onExtractorOptionsUpdated(extractorOptions: ExtractorOptions) {
        // Extractor options are ignored by this handler
    }

    override fun onProgressUpdated(progress: Int) {
        callback.onProgressUpdated(progress)
    }

    override fun onStatusUpdated(status: DeviceStatus) {
        // Only these three statuses are forwarded; any other DeviceStatus is dropped.
        when (status) {
            DeviceStatus.EXTRACTING -> callback.onStatusUpdated(PortHandlerStatus.EXTRACTING)
            DeviceStatus.EXTRACTION_DONE -> callback.onStatusUpdated(PortHandlerStatus.EXTRACTION_DONE)
            DeviceStatus.DEVICE_CONNECTED -> callback.onStatusUpdated(PortHandlerStatus.DEVICE_CONNECTED)
            else -> {
            }
        }
    }

    override fun onDeviceNameUpdated(newDeviceName: String) {
        // Updates the selected DeviceInfo in place and reports it, and does nothing when no device
        // is selected.
        selectedDevice?.let {
            it.name = newDeviceName
            callback.onDeviceInfoUpdated(it)
        }
    }

    override fun onDeviceSerialnumberUpdated(newSerialnumber: String) {
        selectedDevice?.let {
            it.serialnumber = newSerialnumber
            callback.onDeviceInfoUpdated(it)
        }
    }

    override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
        // Every extraction from this handler is tagged with the interface type "ble".
        callback.onDeviceExtracted(interfaceType = "ble", extractorName, data)
    }

    companion object {
        private const val UNKNOWN_DEVICE_NAME = "Unknown device"
    }
}
