/*
 * Searches for one configured device, pairs with it if required, saves it to storage and reports
 * the outcome to a listener. startDiscovery arms a timeout and then runs one of three searches: a
 * BLE scan using the device's filters, a BLE scan by its address, or classic discovery that
 * matches advertised names. Every match goes through pairDevice. pairDevice stops the search and
 * then either bonds, waiting on a bond-state receiver, or saves the device and calls onPaired at
 * once. scannerMode records which search is running, so that stop and the timeout task undo the
 * matching one. Scan failures, bonding failures and timeouts are reported through
 * listener.onError.
 */
package com.garvelin.glookoble.scanners

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.util.Logging

import java.util.Timer
import java.util.TimerTask

/**
 * bleScanSettings defaults to SCAN_MODE_LOW_LATENCY for both BLE search modes.
 */
class GarvelinBluetoothPairingScanner(
    private val appContext: Context,
    private val bluetoothAdapter: BluetoothAdapterInterface,
    private val searchedDevice: GarvelinBleDevice,
    private val deviceStorage: GarvelinBleDeviceStorage,
    private val listener: GarvelinPairingScanListener,
    private val bleScanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
) {
    private val logger = Logging.getLogger(GarvelinBluetoothPairingScanner::class.simpleName)

    /**
     * The pending timeout task, or null when none is scheduled.
     */
    private var stopClassicDiscoveryTask: StopClassicDiscoveryTask? = null
    /**
     * Replaced on each schedule because a java.util.Timer cannot accept new tasks once it has been
     * cancelled.
     */
    private var stopDiscoveryTimer = Timer()

    /**
     * Holds the first matched device. pairDevice sets it and nothing clears it, so later matches
     * are ignored. bondingReceiver compares broadcasts against its address.
     */
    private var bluetoothDevice: BluetoothDevice? = null

    /**
     * Stays NONE until startDiscovery picks a search mode.
     */
    var scannerMode: PairingScannerMode = PairingScannerMode.NONE
        private set

    fun startDiscovery() {
        logger.i("Initializing discovery for : ${searchedDevice.names}")
        // The timeout is armed before any search starts, so each mode is bounded by
        // DISCOVERY_TIMEOUT.
        scheduleStopDiscoveryTask()
        // If filters are present, the mode is DEVICE_FILTER. Otherwise a non-empty address with
        // useDiscoveryOnManualSync false gives ADDRESS, and anything else gives DISCOVERY. For
        // example, null filters and an empty address lead to classic discovery.
        searchedDevice.bleScanFilters?.let {
            startLeScanByDeviceFilters()
        } ?: run {
            if (!searchedDevice.useDiscoveryOnManualSync && searchedDevice.address.isNotEmpty()) {
                startLeScanByAddress()
            } else {
                startDiscoveryScan()
            }
        }
    }

    /**
     * Stops all types of scanning and clears the [stopClassicDiscoveryTask]
     */
    fun stop() {
        cancelStopDiscoveryTask()

        // Any mode other than DISCOVERY, including NONE, takes the stopScan branch.
        if (scannerMode == PairingScannerMode.DISCOVERY) {
            bluetoothAdapter.cancelDiscovery()
            unregisterDiscoveryReceiver()
        } else {
            bluetoothAdapter.stopScan(bleScanCallback)
        }

        // Runs whether or not bonding started; a receiver that was never registered is tolerated
        // by the catch in unregisterBondingReceiver.
        unregisterBondingReceiver()
    }

    private fun scheduleStopDiscoveryTask() {
        // Cancelling first leaves at most one timeout pending.
        cancelStopDiscoveryTask()
        stopDiscoveryTimer = Timer()

        val task = StopClassicDiscoveryTask()
        stopClassicDiscoveryTask = task
        stopDiscoveryTimer.schedule(task, DISCOVERY_TIMEOUT)
    }

    private fun cancelStopDiscoveryTask() {
        stopClassicDiscoveryTask?.cancel()
        stopClassicDiscoveryTask = null
        stopDiscoveryTimer.cancel()
    }

    /**
     * Start BLE Scan [scannerMode] [PairingScannerMode.DEVICE_FILTER] with scan configuration in
     * [GarvelinBleDevice.bleScanFilters]
     */
    private fun startLeScanByDeviceFilters() {
        scannerMode = PairingScannerMode.DEVICE_FILTER

        bluetoothAdapter.startScan(
            searchedDevice.bleScanFilters,
            bleScanSettings,
            bleScanCallback
        )
    }

    /**
     * Start BLE Scan [scannerMode] [PairingScannerMode.ADDRESS] by scanning for address configured
     * at [GarvelinBleDevice.address]
     */
    private fun startLeScanByAddress() {
        scannerMode = PairingScannerMode.ADDRESS

        bluetoothAdapter.startScan(
            listOf(ScanFilter.Builder().setDeviceAddress(searchedDevice.address).build()),
            bleScanSettings,
            bleScanCallback
        )
    }

    /**
     * Configure a [BroadcastReceiver] for scanning when all passive method to find device fail use
     * [BluetoothDevice.ACTION_FOUND]
     */
    private fun startDiscoveryScan() {
        scannerMode = PairingScannerMode.DISCOVERY

        // Unregistering first keeps a repeated call from registering the same receiver twice.
        unregisterDiscoveryReceiver()
        registerDiscoveryReceiver()

        bluetoothAdapter.startDiscovery()
    }

    private fun registerDiscoveryReceiver() {
        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to the receiver.
        ContextCompat.registerReceiver(appContext, discoveryReceiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun unregisterDiscoveryReceiver() {
        try {
            appContext.unregisterReceiver(discoveryReceiver)
        } catch (e: IllegalArgumentException) {
            logger.i("Failed unregistering discovery receiver")
        }
    }

    private fun unregisterBondingReceiver() {
        try {
            appContext.unregisterReceiver(bondingReceiver)
        } catch (e: IllegalArgumentException) {
            logger.i("Failed unregistering discovery receiver")
        }
    }

    /**
     * Called after discovery finishes, so classic discovery keeps repeating until a match or the
     * timeout.
     */
    private fun restartClassicDiscovery() {
        logger.i("Restarting discovery for : ${searchedDevice.names}")
        registerDiscoveryReceiver()
        bluetoothAdapter.startDiscovery()
    }

    /**
     * Copies the searched device's settings but replaces the address with the one actually found.
     * bleScanFilters and useDiscoveryOnManualSync are not passed.
     */
    private fun saveFoundDeviceToStorage(address: String) {
        deviceStorage.addGarvelinBleDevice(
            GarvelinBleDevice(
                names = searchedDevice.names,
                needsPairing = searchedDevice.needsPairing,
                pairingTimeout = searchedDevice.pairingTimeout,
                backgroundSyncable = searchedDevice.backgroundSyncable,
                blindSyncable = searchedDevice.blindSyncable,
                address = address
            )
        )
    }

    private fun pairDevice(bluetoothDevice: BluetoothDevice) {
        // Scan results and ACTION_FOUND can repeat, so only the first device proceeds.
        if (this.bluetoothDevice != null) return

        this.bluetoothDevice = bluetoothDevice

        logger.i("Found matching device with MAC : ${bluetoothDevice.address}")

        // The timeout is cancelled before anything else, so it cannot report an error after a
        // match.
        cancelStopDiscoveryTask()
        unregisterDiscoveryReceiver()
        bluetoothAdapter.cancelDiscovery()

        if (searchedDevice.needsPairing) {
            ContextCompat.registerReceiver(
                appContext,
                bondingReceiver,
                IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            // createBond returns false when the bond request is not started. In that case the
            // adapter's bonded list decides the outcome: if the device is already bonded, it
            // counts as paired.
            val bondingFailedImmediately = !bluetoothDevice.createBond()
            logger.i("bondingFailedImmediately: $bondingFailedImmediately")

            if (bondingFailedImmediately) {
                val isAlreadyBonded = bluetoothAdapter.bondedDevices.any {
                    it.address == bluetoothDevice.address
                }

                if (isAlreadyBonded) {
                    saveFoundDeviceToStorage(bluetoothDevice.address)
                    listener.onPaired(bluetoothDevice)
                    stop()
                } else {
                    listener.onError(Exception("Bonding failed immediately"))
                }
            }
        } else {
            logger.i("Found device, pairing not needed, returning device")
            saveFoundDeviceToStorage(bluetoothDevice.address)
            listener.onPaired(bluetoothDevice)
        }
    }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    logger.i("Discovery:: name : ${device?.name} , MAC : ${device?.address}")
                    // Substring match on the advertised name. For example, a device named
                    // "AB-1234" matches the model name "AB". A device with no name never matches.
                    val matchedCode = device?.name?.let { name ->
                        searchedDevice.names.any { modelName -> name.contains(modelName) }
                    } ?: false

                    if (matchedCode) {
                        device?.let { pairDevice(it) }
                    }
                }

                BluetoothAdapter.ACTION_DISCOVERY_STARTED ->
                    logger.i("Discovery started")

                // Finishing also unregisters the receiver, which restartClassicDiscovery registers
                // again. The result is a loop that ends only on a match, the timeout or stop.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    logger.i("Discovery stopped")
                    unregisterDiscoveryReceiver()
                    bluetoothAdapter.cancelDiscovery()
                    restartClassicDiscovery()
                }
            }
        }
    }

    private val bondingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                // Broadcasts for any other device are ignored. Before a match, bluetoothDevice is
                // null, so only an intent with no device passes the check.
                if (intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        ?.address != bluetoothDevice?.address
                ) return
                val bondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_BOND_STATE,
                    BluetoothDevice.ERROR
                )
                val previousBondState = intent.getIntExtra(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                    BluetoothDevice.ERROR
                )
                // Only a change from BONDING to BONDED counts as success. A change to NONE from
                // BONDED or BONDING is a failure. Any other change is ignored, for example the
                // NONE to BONDING change that starts bonding.
                if (bondState == BluetoothDevice.BOND_BONDED
                    && previousBondState == BluetoothDevice.BOND_BONDING
                ) {
                    logger.i("Bonding success")
                    // The device is read again from the intent, and that instance is the one saved
                    // and reported.
                    val parcelableDevice = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    )
                    parcelableDevice?.let {
                        saveFoundDeviceToStorage(it.address)
                        listener.onPaired(it)
                    }
                    stop()
                } else if (bondState == BluetoothDevice.BOND_NONE
                    && (previousBondState == BluetoothDevice.BOND_BONDED
                            || previousBondState == BluetoothDevice.BOND_BONDING)
                ) {
                    logger.i("Bonding failed")
                    listener.onError(Exception("Failed bonding"))
                }
            }
        }
    }

    private val bleScanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            listener.onError(Exception("BLE scan failed with error code $errorCode"))
            stop()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            // The scan filters already did the matching, so any result is taken as the device. The
            // scan is stopped at the first result, and the guard in pairDevice absorbs results
            // already in flight.
            result?.device?.let {
                bluetoothAdapter.stopScan(this)
                pairDevice(it)
            }
        }
    }

    /**
     * Runs on the Timer's own thread, not the main thread, and reports the expiry as an error.
     */
    private inner class StopClassicDiscoveryTask : TimerTask() {
        override fun run() {
            // Undoes whichever search scannerMode says is running.
            if (scannerMode == PairingScannerMode.DISCOVERY) {
                unregisterDiscoveryReceiver()
                bluetoothAdapter.cancelDiscovery()
            } else {
                bluetoothAdapter.stopScan(bleScanCallback)
            }
            listener.onError(Exception("Scan for pairing timed out"))
        }
    }

    companion object {
        private val TAG = GarvelinBluetoothPairingScanner::class.simpleName

        /**
         * Used once per startDiscovery, covering every search mode.
         */
        private const val DISCOVERY_TIMEOUT = 30000L // 30 seconds in miliseconds
    }
}
