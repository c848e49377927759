/*
 * Scans for a Lilly Tempo insulin device through InsulinDeviceStarter, then records the MAC
 * address of the device it finds. startDiscovery arms a 30-second timeout and subscribes to the
 * scan on RxJava schedulers. A found device stops the scan and timer, then is written into the
 * searched device, stored, and passed to the listener as paired. The timeout task and scan
 * failures both go through onScanError, which reports to the listener.
 */
package com.garvelin.glookoble.scanners

import android.content.Context
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.storage.GarvelinBleDeviceStorage
import com.garvelin.util.Logging
import com.priveren.ddcs.lillydevice.insulin.InsulinDeviceStarter
import com.polidea.rxandroidble2.RxBleDevice
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.TimerTask

class GarvelinLillyTempoScanner(
    appContext: Context,
    private var searchedDevice: GarvelinBleDevice,
    private val deviceStorage: GarvelinBleDeviceStorage,
    private val listener: GarvelinPairingScanListener
) {


    private val logger = Logging.getLogger(GarvelinLillyTempoScanner::class.simpleName)

    /**
     * A TimerTask can be scheduled once, and a cancelled Timer rejects new tasks, so
     * startDiscovery works once per scanner instance.
     */
    private var scanTimeoutTask = ScanTimeoutTask()
    private var scanTimeoutTimer = Timer()
    private var scanDisposable: Disposable? = null
    private val insulinTransmitter = InsulinDeviceStarter(appContext)

    companion object {
        // In milliseconds, so the timeout fires after 30 seconds.
        private const val DISCOVERY_TIMEOUT = 30000L
    }

    inner class LillyTempoScanTimeoutException(detailedMessage: String?) : Exception(detailedMessage)

    private inner class ScanTimeoutTask : TimerTask() {
        override fun run() {
            stopDiscovery()
            onScanError(LillyTempoScanTimeoutException("Scan for pairing timed out"))
        }
    }

    private fun onDeviceFound(device: RxBleDevice) {
        logger.i("Found Lilly device with name : ${device.name}, MAC : ${device.macAddress}")
        // Stopping first disposes the scan and cancels the timer, so the timeout cannot report an
        // error after a device is stored.
        stop()
        searchedDevice.address = device.macAddress
        deviceStorage.addGarvelinBleDevice(searchedDevice)
        listener.onPaired(device.bluetoothDevice)
    }

    private fun onScanError(error: Throwable) {
        logger.e("There was a problem when scanning for Lilly Tempo", error)
        scanTimeoutTimer.cancel()
        // Only Exceptions reach the listener; other Throwables are only logged.
        if (error is Exception) {
            listener.onError(error)
        }
    }

    fun startDiscovery() {
        logger.i("Initializing discovery for Lilly Tempo device")
        scanTimeoutTimer.schedule(scanTimeoutTask, DISCOVERY_TIMEOUT)
        // Each device is reported once, keyed by its MAC address
        scanDisposable = insulinTransmitter.scanForDevices()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .distinct { t -> t.bleDevice.macAddress }
            .map { t -> t.bleDevice }
            .subscribe({ onDeviceFound(it) }, { onScanError(it) })
    }

    fun stop() {
        stopDiscovery()
        scanTimeoutTimer.cancel()
    }

    /**
     * Leaves the timeout timer running, unlike stop.
     */
    fun stopDiscovery() {
        if (scanDisposable != null) {
            scanDisposable?.dispose()
        }
    }
}
