/*
 * Finds paired BLE devices for the listener in two phases. First, an LE scan runs for the devices
 * that are not blindSyncable, and stopScanRunnable ends it after SCAN_TIMEOUT. Then a direct GATT
 * connection is tried for each blindSyncable device taken from a queue. Every phase ends through
 * resumeWithBlindAttemptOrFinish, which either starts the next blind attempt or reports "Scan
 * stopped" through listener.onError. A blind attempt counts as found on STATE_CONNECTED; the
 * scanner disconnects, stores the follow-up in runAfterBlindDisconnect and runs it when the
 * disconnect arrives or checkDisconnectRunnable fires. All timeouts share one Handler, and each
 * schedule call removes its own pending runnable first.
 */
package com.garvelin.glookoble.scanners

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.ParcelUuid

import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.glookoble.util.BluetoothDeviceInterface
import com.garvelin.util.Logging
import com.garvelin.util.PermissionUtil

import java.util.LinkedList
import java.util.UUID

/**
 * pairedDevices is read only in startScan; the listener receives found devices, and every end of a
 * run, normal or failed, arrives through onError.
 */
class GarvelinBleScanner(private val context: Context,
                       private val bluetoothAdapter: BluetoothAdapterInterface,
                       private val pairedDevices: List<GarvelinBleDevice>,
                       private var listener: GarvelinBleScanListener) {


    companion object {

        /**
         * Matched by substring against stored names, and also used as the prefix of the advertised
         * name put into the scan filter.
         */
        const val DEXCOM_ADVERTISED_PREFIX_NAME = "Dexcom"


        private val TAG = GarvelinBleScanner::class.simpleName

        /**
         * Delay in milliseconds used both for the scan phase and for each blind connection
         * attempt.
         */
        private val SCAN_TIMEOUT : Long = 2000
        /**
         * Milliseconds to wait for STATE_DISCONNECTED after disconnect() before the GATT is closed
         * anyway.
         */
        private val DISCONNECT_TIMEOUT : Long = 500


    }

    /**
     * Non-null only while a blind attempt holds a GATT; stopBlindConnectionAttemptRunnable treats
     * null as nothing to disconnect.
     */
    private var currentGattConnection : BluetoothGatt? = null
    private var currentBlindDevice : BluetoothDeviceInterface? = null
    private val lillyInjectorServiceUuid : ParcelUuid = ParcelUuid.fromString("FDC7-0000-1000-8000-00805f9b34fb")

    private val dexcomServiceUuid : ParcelUuid = ParcelUuid(UUID.fromString("0000febc-0000-1000-8000-00805f9b34fb"))

    /**
     * Set by getScanFilterList when a filter carries only a service UUID, so onScanResult must
     * check addresses itself; nothing resets it to false.
     */
    private var applyManualAddressFilter = false

    /**
     * Bound to the looper of the thread that constructs the scanner, so all timeout runnables run
     * there.
     */
    private val handler = Handler()

    private var devicesForScan = listOf<GarvelinBleDevice>()

    /**
     * Consumed once by closeGattAndResumeExecution, which clears it before invoking it.
     */
    private var runAfterBlindDisconnect : (() -> Unit)?  = null

    /**
     * Filled with addAll in startScan, so each call appends to whatever is still queued.
     */
    private var blindDevicesQueue = LinkedList<GarvelinBleDevice>()

    /**
     * Devices already reported, so repeated advertisements from one device reach the listener
     * once.
     */
    private var foundDevices = arrayListOf<BluetoothDevice>()

    private val logger: Logging = Logging.getLogger(GarvelinBleScanner::class.simpleName)


    private val blindConnectionCallback : BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            logger.i("New state in gatt callback : $newState , status : $status")

            // Any non-success status, whatever the new state, abandons this device and moves to
            // the next queued one after disconnecting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    // The device is reported only after the disconnect completes, through the
                    // stored follow-up.
                    BluetoothProfile.STATE_CONNECTED -> {
                        stopBlindConnectionAndExecute({
                            blindDeviceFound()
                        })
                    }
                    // Arrives after our own disconnect() or when the link drops; either way the
                    // GATT is closed and any pending follow-up runs.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        closeGattAndResumeExecution()
                    }
                }
            } else {
                logger.i("onConnectionStateChange error")
                stopBlindConnectionAndExecute({
                    resumeWithBlindAttemptOrFinish()
                })
            }
        }
    }

    /**
     * The timeout is scheduled before connecting so an attempt that never calls back still
     * advances the queue.
     */
    private fun attemptBlindConnection() {

        // stop the attempt after a timeout and continue with the next device
        scheduleStopBlindConnectionRunnable()

        // poll removes the head, so each queued device is tried at most once per run.
        val device = blindDevicesQueue.poll()

        logger.i("Attempting blind connect to device : " + device.address)

        currentBlindDevice = bluetoothAdapter.getRemoteDevice(device.address)
        // autoConnect false makes a direct attempt; the GATT is kept so it can be disconnected and
        // closed later.
        currentGattConnection = currentBlindDevice?.connectGatt(context, false, blindConnectionCallback)

    }

    /**
     * Does not call resumeWithBlindAttemptOrFinish, so devices still queued are not tried after a
     * successful connect.
     */
    internal fun blindDeviceFound() {

        logger.i("Running blindDeviceFound()")
        currentBlindDevice?.bluetoothDevice?.let {
            listener.onDeviceFound(it)
        }
        listener.onError(Exception("Blind device found, stopping scan"))

    }

    private fun cancelCheckDisconnectRunnable() {
        handler.removeCallbacks(checkDisconnectRunnable)
    }

    private fun cancelStopBlindConnectionRunnable() {
        handler.removeCallbacks(stopBlindConnectionAttemptRunnable)
    }

    private fun cancelStopScanRunnable() {
        handler.removeCallbacks(stopScanRunnable)
    }

    private val checkDisconnectRunnable  = Runnable {
        logger.i("disconnect didn't happen, closing gatt")
        closeGattAndResumeExecution()
    }

    /**
     * May be entered from the GATT callback and from checkDisconnectRunnable; reading and clearing
     * runAfterBlindDisconnect under the lock makes the follow-up run once even if both paths
     * arrive.
     */
    @Synchronized
    private fun closeGattAndResumeExecution() {

        logger.i("closeGattAndResumeExecution()")

        // Cancelled first so a disconnect that arrives in time is not followed by a second close.
        cancelCheckDisconnectRunnable()


        currentGattConnection?.close()
        currentGattConnection = null

        val action = runAfterBlindDisconnect
        runAfterBlindDisconnect = null
        action?.invoke()

    }

    /**
     * Zero report delay with all-matches callbacks delivers each matching advertisement at once
     * through onScanResult rather than in batches.
     */
    private fun getScanSettings(): ScanSettings {
        return ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                .setReportDelay(0)
                .build()
    }

    private val leScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            logger.i("On Scan result, device name : ${result.device.name} , address : ${result.device.address}")


            // we receive on onScanResult call for every advertisement packet.Since we only need to look for a specific MAC Address,
            // ignore other devices.
            if (foundDevices.contains(result.device)) return
            // Active only when a UUID-only filter was built. Example: devicesForScan holds
            // addresses A and B; a result from C that passes the UUID filter is dropped here.
            if (applyManualAddressFilter && devicesForScan.none { it.address == result.device.address }) return

            foundDevices.add(result.device)
            listener.onDeviceFound(result.device)

        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)

        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            logger.i("On scan failed : " + errorCode)

            // The timeout is cancelled because this path already ends the scan phase and continues
            // with the blind queue.
            cancelStopScanRunnable()
            stopLeScanner()
            resumeWithBlindAttemptOrFinish()

        }

    }

    /**
     * Ends the scan phase after SCAN_TIMEOUT whether or not anything matched; matches were already
     * reported as they came.
     */
    private val stopScanRunnable : Runnable = Runnable {
        stopLeScanner()
        resumeWithBlindAttemptOrFinish()
    }

    private val stopBlindConnectionAttemptRunnable = Runnable {

        logger.i("stopBlindConnectionAttemptRunnableTriggered")
        // Null means connectGatt gave no GATT, so the queue advances without a disconnect.
        if (currentGattConnection == null) {
            resumeWithBlindAttemptOrFinish()
        } else {
            stopBlindConnectionAndExecute({ resumeWithBlindAttemptOrFinish() })
        }

    }

    /**
     * Called at every phase end: scan timeout, scan failure, failed or timed-out blind attempt. An
     * empty queue ends the run with "Scan stopped".
     */
    internal fun resumeWithBlindAttemptOrFinish() {
        logger.i("resumeWithBlindAttemptOrFinish()")
        if (blindDevicesQueue.isNotEmpty()) {
            attemptBlindConnection()
        } else {
            listener.onError(Exception("Scan stopped"))
        }
    }

    private fun scheduleCheckDisconnectRunnable() {

        cancelCheckDisconnectRunnable()

        handler.postDelayed(checkDisconnectRunnable, DISCONNECT_TIMEOUT)

    }

    private fun scheduleStopBlindConnectionRunnable() {

        cancelStopBlindConnectionRunnable()

        // Blind attempts reuse SCAN_TIMEOUT, so each device gets 2000 ms before it is abandoned.
        handler.postDelayed(stopBlindConnectionAttemptRunnable, SCAN_TIMEOUT)
    }

    private fun scheduleStopScanRunnable() {

        cancelStopScanRunnable()

        handler.postDelayed(stopScanRunnable, SCAN_TIMEOUT)

    }

    private fun startBleScan() {

        // Scheduled before starting so the catch branch has a runnable to cancel.
        scheduleStopScanRunnable()
        try {
            bluetoothAdapter.startScan(getScanFilterList(devicesForScan), getScanSettings(), leScanCallback)
        } catch (e: NullPointerException) {
            logger.e("Bluetooth adapter became null in the meantime...aborting")
            cancelStopScanRunnable()
            stopLeScanner()
            resumeWithBlindAttemptOrFinish()
        }
    }

    /**
     * Stores the follow-up only when a GATT exists; otherwise it is dropped. The follow-up then
     * runs from closeGattAndResumeExecution, on STATE_DISCONNECTED or after DISCONNECT_TIMEOUT.
     */
    private fun stopBlindConnectionAndExecute(runAfterBlindDisconnect : (() -> Unit)? = null) {

        logger.i("stopBlindConnectionAndExecuteFunction called")


        cancelStopBlindConnectionRunnable()

        if (currentGattConnection != null) {

            this.runAfterBlindDisconnect = runAfterBlindDisconnect

            currentGattConnection?.disconnect()
            scheduleCheckDisconnectRunnable()

        } else {
            logger.i("Gatt connection null..aborting")
        }

    }

    private fun stopLeScanner() {
        if (bluetoothAdapter.isEnabled) {
            bluetoothAdapter.stopScan(leScanCallback)
        }
    }

    /**
     * Builds one filter per device; the platform reports a result that matches any filter in the
     * list.
     */
    fun getScanFilterList(devices: List<GarvelinBleDevice>) : List<ScanFilter> {
        val scanFilterList = ArrayList<ScanFilter>(devices.size)
        for (device in devices) {

            val builder = ScanFilter.Builder()
            // The first matching branch wins, so a device whose names match both checks gets the
            // UUID-only filter.
            if (device.names.any { it.contains("Lilly Tempo") }) {

                applyManualAddressFilter = true

                // filter by service UUID; addresses are then checked in onScanResult()
                builder.setServiceUuid(lillyInjectorServiceUuid)

            } else if (device.names.any { it.contains(DEXCOM_ADVERTISED_PREFIX_NAME) }) {

                logger.i("DEXCOM_LOG add dexcom filter")

                // filter by service UUID and the advertised name built from the last two characters of the stored name
                val name = device.names[0]
                builder
                        .setServiceUuid(dexcomServiceUuid)
                        .setDeviceName(DEXCOM_ADVERTISED_PREFIX_NAME + name.substring(name.length-2))

            } else {
                // Devices matching neither branch are filtered by exact address.
                builder.setDeviceAddress(device.address)
            }


            scanFilterList.add(builder.build())
        }
        return scanFilterList
    }

    fun startScan() {
        if (bluetoothAdapter.isEnabled) {

            // Checked before any state changes, so a missing permission leaves both lists
            // untouched.
            if(!PermissionUtil.checkLocationPermissions(context)) {
                listener.onError(Exception("Missing permissions"))
                return
            }

            // Example: three paired devices, one of them blindSyncable, means a scan for two
            // devices followed by one blind attempt.
            devicesForScan = pairedDevices.filter { !it.blindSyncable }

            blindDevicesQueue.addAll(pairedDevices.filter { it.blindSyncable })

            // With no devices of either kind, nothing starts and the listener gets no callback.
            if (devicesForScan.isNotEmpty()) {
                logger.i("Starting BLE scan, ${devicesForScan.size} possible devices")
                startBleScan()
            }
            else if (blindDevicesQueue.isNotEmpty()) {
                logger.i("No scannable devices, attempting blind connection for ${blindDevicesQueue.size} devices")
                resumeWithBlindAttemptOrFinish()
            }
        } else {
            logger.i("Bluetooth is disabled currently")
            listener.onError(Exception("Bluetooth disabled"))
        }
    }

    fun stop() {
        logger.i("stop() in GarvelinBleScanner called")
        // Both timeouts are cancelled first so neither fires after stop; the call with no
        // follow-up disconnects any open GATT, and checkDisconnectRunnable may still close it
        // later.
        cancelStopScanRunnable()
        cancelStopBlindConnectionRunnable()
        stopBlindConnectionAndExecute()
        stopLeScanner()
    }

    fun getCurrentBlindDevice() = currentBlindDevice

    fun getCurrentGattConnection() = currentGattConnection

}
