/*
 * Connects to an Acon meter over Bluetooth LE and carries the sync's bytes both ways. Starting
 * with a Bluetooth address, it opens a GATT connection with GattCallback and then discovers
 * services. It finds the write characteristic, turns on notifications and tells the listener the
 * device is ready. AconMeterSyncManager sends outgoing bytes through sendSerialRequest, which
 * writes them to that characteristic. Notifications from the meter go to the listener's
 * onBytesReceived. Both sides share the sync manager's status: callbacks act only in CONNECTING,
 * CONNECTED or DONE, so a status set in the wrong order makes them ignore events.
 */
package com.garvelin.devicesync.metersync.acon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import com.garvelin.devicesync.meter.OnCallMeter
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication
import com.garvelin.devicesync.util.SignalUtility
import com.garvelin.util.Logging
import com.garvelin.util.exception.BluetoothDeviceException
import java.util.UUID

open class AconDeviceCommunication(private val context: Context, aconMeterSyncManager: AconMeterSyncManager)
    : ThreadedDeviceCommunication() {
    private val syncManager :  AconMeterSyncManager = aconMeterSyncManager

    private val logger = Logging.getLoggerForThisClass()

    /**
     * Looked up on every access; it yields null when the system service is missing or is not a
     * BluetoothManager.
     */
    private val bluetoothManager: BluetoothManager?
        get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * Created on the first connection attempt and reused for every later one, so its handler
     * outlives single connections until closeHandler clears it.
     */
    var gattCallback: GattCallback? = null
    /**
     * Must be set, through AconMeterSyncManager.setAddress, before a connection is attempted; a
     * null address makes the connection report BluetoothDeviceException.
     */
    var address: String? = null

    /**
     * Read once at construction; if it is null, getRemoteDevice is skipped and every connection
     * attempt returns null.
     */
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    var bluetoothGatt: BluetoothGatt? = null
    private var aconWriteService : BluetoothGattService? = null
    private var aconWriteCharacteristic : BluetoothGattCharacteristic? = null

    /**
     * Turns notifications off on the saved characteristic, closes the connection and clears the
     * handler. It sets bluetoothGatt to null so the next setUpBluetoothGatt opens a new
     * connection; the saved service and characteristic are kept.
     */
    private fun close() {
        aconWriteCharacteristic?.let { bluetoothGatt?.setCharacteristicNotification(it, false) }
        aconWriteCharacteristic?.let {
            val descriptor = it.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR)
            descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            bluetoothGatt?.writeDescriptor(descriptor)
        }
        bluetoothGatt?.close()
        gattCallback?.closeHandler()
        bluetoothGatt = null
    }

    private fun getBluetoothGattFromAddress() : BluetoothGatt? {
        // Releases any earlier connection before a new one is opened, so two connections are never
        // kept at once.
        close()
        if (address == null) {
            syncManager.onError(BluetoothDeviceException())
            return null
        }
        if (gattCallback == null) {
            gattCallback = GattCallback(this)
        }
        val device = bluetoothAdapter?.getRemoteDevice(address)
        // Connects directly rather than with autoConnect; the outcome arrives later in
        // gattCallback.onConnectionStateChange, not in the returned object.
        return device?.connectGatt(context, false, gattCallback)
    }

    private val meter: OnCallMeter?
        get() = syncManager.getMeter() as? OnCallMeter

    /**
     * Side effect: if no connection exists, one is attempted first; true only when that attempt
     * returns null.
     */
    private fun hasInactiveBluetoothGatt(): Boolean = setUpBluetoothGatt() == null

    /**
     * A new connection is opened only when none is held; status becomes CONNECTING, which
     * onServicesDiscovered requires before it sets anything up.
     */
    private fun setUpBluetoothGatt() : BluetoothGatt? {
        if (bluetoothGatt == null) {
            bluetoothGatt = getBluetoothGattFromAddress()
            syncManager.status = AconMeterSyncManager.Status.CONNECTING
        }
        return bluetoothGatt
    }

    override fun getMaxParsedByteCount(): Int {
        return 0
    }

    /**
     * Drops any leftover connection and restarts the meter's timer task with 10000; both
     * parameters are unused.
     */
    override fun initializeCommunication(context: Context?, manager: SyncManager?) {
        close()
        meter?.resetTimerTask(10000)
    }

    override fun run() {
        logger.i("Starting sync with meter")
        setUpBluetoothGatt()
    }

    /**
     * Empty; outgoing bytes reach the meter through sendSerialRequest, called by
     * AconMeterSyncManager.outputDirect.
     */
    override fun sendSignal(bs: ByteArray?) {
    }

    /**
     * Uses a write with response; its result comes back in onCharacteristicWrite. A refused write
     * is only logged, and no error reaches the sync manager.
     */
    fun sendRequest(characteristic : BluetoothGattCharacteristic, data : ByteArray ) {
        if(hasInactiveBluetoothGatt()) {
            syncManager.onError(BluetoothDeviceException())
            return
        }
        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        if (bluetoothGatt?.writeCharacteristic(characteristic) == true) {
            logger.d("Sent to write characteristic: " + characteristic.uuid + " with data: " + SignalUtility.byteArrayToString(data))
        } else {
            logger.e("Failed to write characteristic " + characteristic.uuid
                    + " with data: " + SignalUtility.byteArrayToString(data))
        }
    }

    /**
     * Until onServicesDiscovered has found the write characteristic, the data is dropped without
     * any error.
     */
    fun sendSerialRequest( data : ByteArray ) {
        aconWriteCharacteristic?.let {
            sendRequest(it, data )
        }
    }

    override fun stopCommunication() {
        close()
    }

    class GattCallback(aconDeviceCommunication: AconDeviceCommunication)
        : BluetoothGattCallback() {
        val UUID_ACON_WRITE_SERVICE = UUID.fromString("11223344-5566-7788-99aa-bbccddeeff00")
        val UUID_ACON_WRITE_CHARACTERISTIC = UUID.fromString("00004a5b-0000-1000-8000-00805f9b34fb")
        val ONCALL_MOBILE_AUTOSYNC_DELAY: Int = 11000

        private val aconDC = aconDeviceCommunication
        private val logger = Logging.getLoggerForThisClass()
        var mHandler: Handler? = null

        fun closeHandler() {
            if (mHandler != null) {
                mHandler?.removeCallbacksAndMessages(null)
                mHandler = null
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?,
                                             status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // Each connection event restarts the meter's timer task with its default value.
            aconDC.meter?.resetTimerTask()
            logger.i("BluetoothGattCallback.onConnectionStateChange():" + status +" from " +
                    gatt?.device?.address)
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    logger.i("Connected. Discovering services")
                    // Discovery results arrive in onServicesDiscovered; a disconnect is only
                    // logged, with no cleanup here.
                    gatt?.discoverServices()
                }

                BluetoothGatt.STATE_CONNECTING -> logger.i("Connecting...")

                BluetoothGatt.STATE_DISCONNECTING -> logger.i("Disconnecting...")

                BluetoothGatt.STATE_DISCONNECTED -> logger.i("Disconnected")

            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            aconDC.meter?.resetTimerTask()

            // Setup runs only for a successful discovery while CONNECTING, so a repeated discovery
            // after CONNECTED changes nothing.
            if (aconDC.syncManager.status === AconMeterSyncManager.Status.CONNECTING && status == BluetoothGatt.GATT_SUCCESS) {
                gatt?.services?.forEach {service ->
                    logger.e("Service " + service.uuid)
                    service.characteristics.forEach { char ->
                        logger.e("Char : " + char.uuid)
                    }
                }

                aconDC.aconWriteService = gatt?.getService(UUID_ACON_WRITE_SERVICE)
                aconDC.aconWriteCharacteristic= aconDC.aconWriteService?.getCharacteristic(UUID_ACON_WRITE_CHARACTERISTIC)

                // CONNECTED is set before the descriptor write, so that onDescriptorWrite sees it
                // and reports the device ready.
                aconDC.syncManager.status = AconMeterSyncManager.Status.CONNECTED
                aconDC.aconWriteCharacteristic?.let {
                    gatt?.setCharacteristicNotification(it, true)
                }

                // Notifications need both the local setCharacteristicNotification and this
                // descriptor write to the device.
                aconDC.aconWriteCharacteristic?.let {
                    val descriptor = it.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR)
                    descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    aconDC.bluetoothGatt?.writeDescriptor(descriptor)
                }
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?,
                                             characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            // Bytes are forwarded only while CONNECTED; any notification arriving after DONE is
            // ignored. Incoming data also cancels pending handler messages.
            if (aconDC.syncManager.status === AconMeterSyncManager.Status.CONNECTED) {
                closeHandler()
                aconDC.meter?.resetTimerTask()
                aconDC.deviceCommunicationListener.onBytesReceived(characteristic?.value)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?,
                                           characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // A failed write leaves the timer alone.
            if (aconDC.syncManager.status === AconMeterSyncManager.Status.CONNECTED) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    aconDC.meter?.resetTimerTask()
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            // When notifications are being enabled, status is CONNECTED and the listener is told
            // the device is ready. In DONE, the connection is closed and cleared here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (aconDC.syncManager.status === AconMeterSyncManager.Status.CONNECTED) {
                    aconDC.meter?.resetTimerTask()
                    aconDC.deviceCommunicationListener.onDeviceReady()
                } else if (aconDC.syncManager.status === AconMeterSyncManager.Status.DONE) {
                    aconDC.bluetoothGatt?.close()
                    aconDC.bluetoothGatt = null
                }
            }
        }
    }

    companion object {
        val UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR: UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
