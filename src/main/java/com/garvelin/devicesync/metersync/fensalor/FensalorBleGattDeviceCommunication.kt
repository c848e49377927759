package com.garvelin.devicesync.metersync.fensalor

import android.bluetooth.BluetoothAdapter
import android.content.Context

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.device.DeviceStatus
import com.fenlevio.fensalor.device.bt.BtGattDevice
import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.garvelin.devicesync.R
import com.garvelin.devicesync.meter.FensalorBleGattDevice
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication
import com.garvelin.glookoble.util.BluetoothUtil
import com.garvelin.util.Logging
import com.garvelin.util.exception.BluetoothDeviceException
import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType
import com.fenlevio.fensalor.jni.StandInNativeEngine

//Min delta of the old and updated progress value for when we want to notify GUI of change
private const val NOTIFY_PROGRESS_THRESHOLD = 5

class FensalorBleGattDeviceCommunication(
    private var address: String
) : ThreadedDeviceCommunication(),
    DeviceCallback {
    private val logger = Logging.getLoggerForThisClass()
    //holds reference to Fensalor native library
    private val nativeEngine = StandInNativeEngine()

    //Class relevant for handling communication over BLE
    private lateinit var btGattDevice : BtGattDevice

    private var listener : DeviceCommunicationListener? = null

    private lateinit var gattSyncManager : FensalorBleGattSyncManager

    private var currentProgress = 0

    override fun initializeCommunication(
        context: Context?,
        syncManager: SyncManager
    ) {
        // The cast throws if another SyncManager type is passed in.
        gattSyncManager = syncManager as FensalorBleGattSyncManager

        val adapter = BluetoothAdapter.getDefaultAdapter()

        // On this path the native engine is not started and btGattDevice stays unset, so run and
        // stopCommunication have nothing to use.
        if(adapter == null) {
            logger.e("Failed to get Bluetooth adapter during device comm. initialization")
            return
        }

        val extractors = arrayOf(
            Extractor("first", ExtractorType.BT, true),
            Extractor("second", ExtractorType.BT, true),
            Extractor("third", ExtractorType.BT, true),
            Extractor("fourth", ExtractorType.BT, true),
            Extractor("fifth", ExtractorType.BT, true),
            Extractor("sixth", ExtractorType.BT, true),
            Extractor("seventh", ExtractorType.BT, true)
        )

        //start fensalor native lib
        nativeEngine.start(extractors.toList())

        // The device is created only after the native engine has started with all seven
        // extractors.
        btGattDevice = BtGattDevice(syncManager.context, BluetoothUtil.getBluetoothDeviceForAddress(adapter, address))

    }

    /**
     * When a chunck of data has been extracted this is called with the extracted data as a [ByteArray]
     * @param extractorName : Name of the extractor that extracted data
     * @param data : Extracted data
     */
    override fun onDeviceExtracted(
        extractorName: String,
        data: ByteArray
    ) {

        (listener as? FensalorBleGattDevice)?.let {
            // The name is set on the device before any bytes are forwarded, so it is already in
            // place when they arrive.
            it.extractorName = extractorName
        }

        //Notify the listener of the rx data
        listener?.onBytesReceived(extractorName.toByteArray(Charsets.UTF_8))
        // Each extraction reaches the listener as two calls, first the extractor name as UTF-8
        // bytes and then the data, always in that order.
        listener?.onBytesReceived(data)
    }

    override fun onDeviceNameUpdated(newDeviceName: String) {
        logger.d("Name for device with address $address was updated to $newDeviceName")
    }

    override fun onDeviceSerialnumberUpdated(newSerialnumber: String) {
        (listener as? FensalorBleGattDevice)?.let {
            logger.d("Serialnumber for device with address $address was updated to $newSerialnumber")
            it.setSerialNumber(newSerialnumber)
        }
    }

    override fun onErrorOccurred(errorCode: ErrorCode) {
        gattSyncManager.onError(BluetoothDeviceException("Extraction of a BLE GATT device with address $address failed. Error code $errorCode"))
    }

    /**
     * Integer error codes are reported the same way as ErrorCode values.
     */
    override fun onErrorOccurred(code: Int) {
        gattSyncManager.onError(BluetoothDeviceException("Extraction of a BLE GATT device with address $address failed. Error code $code"))
    }

    /**
     * Callback with information about extraction progress for current device
     * @param progress : Progress of extraction, from 0 to 100
     */
    override fun onProgressUpdated(progress: Int) {
        //Check if update meets notify progress threshold
        if(progress != 100 && progress - currentProgress < NOTIFY_PROGRESS_THRESHOLD) {
            return
        }
        // A finished extraction (100%) is reported as 85% progress
        currentProgress = progress
        // Example: after 20 was reported, 23 is dropped (3 < 5) and 25 is sent. Lower values are
        // always dropped. Extraction progress is scaled to 0..85 of 100, so 100 always passes and
        // is sent as 85 of 100, and no earlier value is sent higher than that.
        gattSyncManager.onProgressChanged(R.string.reading, currentProgress * 85 / 100, 100)
    }

    override fun onStatusUpdated(status: DeviceStatus) {
        logger.i("Device extraction status got updated to $status")
    }

    override fun setDeviceCommunicationListener(
        listener: DeviceCommunicationListener?
    ) {
        this.listener = listener
    }

    override fun getDeviceCommunicationListener(): DeviceCommunicationListener? {
        return listener
    }

    override fun sendSignal(signalBytes: ByteArray?) {
        //Not using/required at this time
    }

    override fun getMaxParsedByteCount(): Int {
        //Not using/required at this time
        return 0
    }

    /**
     * The listener is told the device is ready only after both connecting and service discovery
     * succeed. Either failure is reported through the sync manager and stops the thread.
     */
    override fun run() {
        if(!btGattDevice.connect()) {
            gattSyncManager.onError(BluetoothDeviceException("Failed to connect to bt device with address $address"))
            return
        }

        if(!btGattDevice.discoverServices()) {
            gattSyncManager.onError(BluetoothDeviceException("Failed to perform service discovery for device with address $address"))
            return
        }

        listener?.onDeviceReady()
    }

    /**
     * The defaults mean no last-read record (-1) and no extractor options.
     */
    fun startDataExtraction(lastReadRecord : Int = -1, extractorOptions: ExtractorOptions? = null) {
        logger.i("Starting data extraction for device with address $address, lastReadRecord is $lastReadRecord")
        btGattDevice.startExtraction(this, lastReadRecord, extractorOptions)
    }

    /**
     * The native engine is stopped before the GATT device is closed.
     */
    override fun stopCommunication() {
        //Stop the native engine
        nativeEngine.stop()

        btGattDevice.close()
    }

    public override fun onExtractorOptionsUpdated(extractorOptions: ExtractorOptions) {

    }

}
