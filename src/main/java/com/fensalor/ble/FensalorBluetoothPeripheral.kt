/*
 * Wraps one Android GATT connection as the JniExtractorCallbacks that native extraction code calls
 * synchronously to read, write, change the MTU and set up notifications. Each GATT request goes
 * through runTaskWithTimeoutAndDefault, which hands it to the shared taskMutex with a timeout.
 * Inside that, gattOperationResult starts the request only once bluetoothEvents is subscribed,
 * then waits for the first matching callback event, a disconnect or an extraction-cancel event.
 * Notification bytes are delivered through unlimited channels keyed by characteristic UUID, which
 * waitForDataOnCharacteristic drains. Read, write, MTU and notification calls return null or false
 * until updateConnectedState has set STATE_CONNECTED.
 */
package com.fensalor.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.FensalorLogger
import com.fensalor.JniExtractorCallbacks
import com.fensalor.device.specification.ble.BluetoothDeviceSpecification
import com.fensalor.event.BluetoothEvent
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.extensions.checkBluetoothPermission
import com.fensalor.extensions.readable
import com.fensalor.extensions.runTaskWithTimeoutAndDefault
import com.fensalor.extensions.toCharacteristicUuid

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex

/**
 * Lint's missing-permission check is suppressed for the whole class; getName checks the permission
 * itself, and each GATT request calls checkAndEmitErrorIfMissingPermission before it starts.
 */
@SuppressLint("MissingPermission")
internal class FensalorBluetoothPeripheral(
    private val bluetoothDevice: BluetoothDevice,
    val bluetoothGatt: BluetoothGatt,
    private val bluetoothDeviceSpecification: BluetoothDeviceSpecification,
    private val bluetoothEvents: SharedFlow<BluetoothEvent>,
    private val context: Context,
    private val fensalorEventHandler: FensalorEventHandlerProtocol,
    private val taskMutex: Mutex,
    private val fensalorExtractionEvents: SharedFlow<FensalorExtractorEvent>,
    ioDispatcher: CoroutineContext,
) : JniExtractorCallbacks {

    companion object {
        /**
         * This is the Bluetooth client characteristic configuration descriptor UUID (0x2902);
         * setNotificationForCharacteristic writes configDescriptorValue to this descriptor after
         * enabling notifications locally.
         */
        private val CHARACTERISTIC_DESCRIPTOR_UUID_UPDATE_NOTIFICATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Used when a caller passes no timeout, and also when it passes zero or a negative one.
         */
        private val DEFAULT_TASK_TIMEOUT = 30.seconds
    }

    /**
     * The SupervisorJob keeps one failing child from cancelling the others; close cancels the
     * whole scope.
     */
    internal val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Starts as disconnected, so every guarded GATT call fails fast until updateConnectedState
     * reports STATE_CONNECTED.
     */
    private val connectedState = MutableStateFlow(BluetoothProfile.STATE_DISCONNECTED)
    /**
     * There is one unlimited channel per characteristic UUID. The channel is created when
     * notifications are enabled or by gattActionOnChannel, read by waitForDataOnCharacteristic,
     * and emptied by clearNotificationsChannel.
     */
    private val characteristicChannels: ConcurrentHashMap<UUID, Channel<ByteArray>> = ConcurrentHashMap()

    /**
     * Hands the caller the channel for this characteristic and creates it if it is missing, so
     * bytes can be sent to a characteristic whose notifications are not yet enabled.
     */
    suspend fun gattActionOnChannel(characteristic: BluetoothGattCharacteristic, action: suspend (channel: Channel<ByteArray>) -> Unit) {
        action(createOrGetChannel(characteristic))
    }

    private fun connected(event: BluetoothEvent.ConnectionStateChanged): Boolean =
        event.isSuccess && event.isConnected


    /**
     * Returns the stored channel for the characteristic's UUID or stores a new one. Because
     * capacity is UNLIMITED, senders never suspend, and bytes queue until they are received.
     */
    private fun createOrGetChannel(characteristic: BluetoothGattCharacteristic): Channel<ByteArray> =
        characteristicChannels[characteristic.uuid] ?: Channel<ByteArray>(capacity = Channel.UNLIMITED).also { channel ->
            characteristicChannels[characteristic.uuid] = channel
        }


    // Runs the GATT action once the bluetooth events are subscribed and lets the predicate pick the result event
    private suspend fun <T : BluetoothEvent> gattOperationResult(
        filterPredicate: suspend Flow<BluetoothEvent>.(Flow<FensalorExtractorEvent>) -> T,
        action: suspend FlowCollector<BluetoothEvent>.() -> Unit
    ): T =
        bluetoothEvents.onSubscription { action(this) }.filterPredicate(
            fensalorExtractionEvents.onSubscription { }
        )



    /**
     * Returns null when either the service or the characteristic is absent from the GATT's
     * discovered services.
     */
    private fun getCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothGattCharacteristic? =
        bluetoothGatt.getService(serviceUUID)?.getCharacteristic(characteristicUUID)

    /**
     * Returns an empty name instead of querying the device when Bluetooth permission is missing.
     */
    override fun getName(): String {
        return if (context.checkBluetoothPermission()) { bluetoothDeviceSpecification.getDeviceName(bluetoothDevice) } else { "" }
    }

    override fun getServiceUUIDs() =
        bluetoothDeviceSpecification.getServiceUUIDs(bluetoothGatt)

    /**
     * Only checks the services already known to bluetoothGatt and starts no discovery.
     */
    override fun hasService(serviceUUID: String): Boolean =
        bluetoothGatt.getService(serviceUUID.toCharacteristicUuid()) != null

    /**
     * Returns null when disconnected or when the characteristic is not found. It returns an empty
     * array when the characteristic is not readable, and also on failure, timeout, disconnect or
     * cancel, because defaultValue carries byteArrayOf().
     */
    override fun readCharacteristic(serviceUUIDString: String, characteristicUUIDString: String): ByteArray? {
        if (!isDeviceConnected()) { return null }
        fensalorEventHandler.checkAndEmitErrorIfMissingPermission()
        val serviceUUID = serviceUUIDString.toCharacteristicUuid()
        val characteristicUUID = characteristicUUIDString.toCharacteristicUuid()
        val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return null
        val actionName = "readCharacteristic($serviceUUIDString, $characteristicUUIDString)"
        // The failure event uses the same characteristic as the request, so when emitted it passes
        // the UUID filter in first() and ends the wait at once.
        val defaultValue = BluetoothEvent.CharacteristicRead(characteristic, BluetoothGatt.GATT_FAILURE, byteArrayOf())
        // A characteristic without read support gets the empty default without taking the mutex or
        // calling the GATT.
        if (!characteristic.readable) {
            FensalorLogger.i("$actionName Not readable")
            return defaultValue.value
        }
        // The read is requested inside onSubscription, so its callback event cannot arrive before
        // the collector listens. If readCharacteristic returns false, defaultValue is emitted into
        // the same flow and first() returns it immediately instead of waiting 30 s. A disconnect
        // or cancel event fails the as? cast and falls back to defaultValue.
        return runTaskWithTimeoutAndDefault(actionName, defaultValue = defaultValue) {
            gattOperationResult<BluetoothEvent.CharacteristicRead>(
                filterPredicate = { extractionEvents ->
                    merge(this, extractionEvents).first { event ->
                        (event is BluetoothEvent.CharacteristicRead && event.characteristic.uuid == characteristic.uuid) ||
                            isDisconnectedStateChange(event) || isExtractionCanceledEvent(event)
                    } as? BluetoothEvent.CharacteristicRead ?: defaultValue
                },
                action = {
                    if (!bluetoothGatt.readCharacteristic(characteristic)) { emit(defaultValue) }
                }
            )
        }.value
    }

    /**
     * Returns true only if an MtuChanged event with GATT_SUCCESS arrives. Any MtuChanged event is
     * accepted whatever its mtu, so the granted size is not compared with the requested one.
     */
    override fun setMtu(mtu: Int): Boolean {
        if (!isDeviceConnected()) { return false }
        fensalorEventHandler.checkAndEmitErrorIfMissingPermission()
        val actionName = "setMtu($mtu)"
        val defaultValue: BluetoothEvent.MtuChanged = BluetoothEvent.MtuChanged(mtu, BluetoothGatt.GATT_FAILURE)
        return runTaskWithTimeoutAndDefault(actionName, defaultValue = defaultValue) {
            gattOperationResult<BluetoothEvent.MtuChanged>(
                filterPredicate = { extractionEvents ->
                    merge(this, extractionEvents).first { event ->
                        event is BluetoothEvent.MtuChanged ||
                            isDisconnectedStateChange(event) || isExtractionCanceledEvent(event)
                    } as? BluetoothEvent.MtuChanged ?: defaultValue
                },
                action = {
                    if (!bluetoothGatt.requestMtu(mtu)) { emit(defaultValue) }
                }
            )
        }.status == BluetoothGatt.GATT_SUCCESS
    }

    /**
     * Enables or disables notifications locally. When enabling, it also writes
     * configDescriptorValue to the configuration descriptor, and it returns true only if that
     * write reports GATT_SUCCESS.
     */
    override fun setNotificationForCharacteristic(
        serviceUUIDString: String,
        characteristicUUIDString: String,
        enable: Boolean,
        configDescriptorValue: Short
    ): Boolean {
        if (!isDeviceConnected()) { return false }
        fensalorEventHandler.checkAndEmitErrorIfMissingPermission()
        val serviceUUID = serviceUUIDString.toCharacteristicUuid()
        val characteristicUUID = characteristicUUIDString.toCharacteristicUuid()
        val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return false
        val actionName = "setNotificationForCharacteristic($characteristicUUID, $serviceUUID)"
        return runTaskWithTimeoutAndDefault(actionName, defaultValue = false) {

            // The local subscription is set first. For enable == false its result alone is
            // returned, and no descriptor is written.
            val notificationSet = bluetoothGatt.setCharacteristicNotification(characteristic, enable)
            if (!enable) { return@runTaskWithTimeoutAndDefault notificationSet }
            if (!notificationSet) { return@runTaskWithTimeoutAndDefault false }

            val characteristicUpdateNotificationDescriptor: BluetoothGattDescriptor? = characteristic.getDescriptor(
                CHARACTERISTIC_DESCRIPTOR_UUID_UPDATE_NOTIFICATION
            )
            // A characteristic without the configuration descriptor cannot be turned on remotely,
            // so the call returns false after the local enable.
            characteristicUpdateNotificationDescriptor ?: return@runTaskWithTimeoutAndDefault false

            val wroteDescriptorEvent: BluetoothEvent.DescriptorWritten = BluetoothEvent.DescriptorWritten(
                characteristicUpdateNotificationDescriptor,
                BluetoothGatt.GATT_FAILURE
            )

            // The channel is created before the descriptor write so that
            // waitForDataOnCharacteristic finds a channel once notifications start.
            createOrGetChannel(characteristic = characteristic)

            // The short is stored little-endian in two bytes; for example, 0x0001 becomes [0x01,
            // 0x00].
            val byteValue = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(configDescriptorValue).array()
            // This follows the same pattern as the read. A refused writeDescriptor emits the
            // failure event, and the filter matches on the descriptor UUID.
            val result = gattOperationResult<BluetoothEvent.DescriptorWritten>(
                filterPredicate = { extractionEvents ->
                    merge(this, extractionEvents).first { event ->
                        (event is BluetoothEvent.DescriptorWritten && event.descriptor.uuid == characteristicUpdateNotificationDescriptor.uuid) ||
                            isDisconnectedStateChange(event) || isExtractionCanceledEvent(event)
                    } as? BluetoothEvent.DescriptorWritten ?: wroteDescriptorEvent
                },
                action = {
                    characteristicUpdateNotificationDescriptor.value = byteValue
                    if (!bluetoothGatt.writeDescriptor(characteristicUpdateNotificationDescriptor)) { emit(wroteDescriptorEvent) }
                }
            ).status == BluetoothGatt.GATT_SUCCESS
            return@runTaskWithTimeoutAndDefault result
        }
    }

    /**
     * Does not check the connection. Returns null if no channel exists for the UUID, which happens
     * if notifications were never enabled or the channels were cleared. Returns an empty array if
     * nothing arrives within timeout milliseconds, and a timeout of 0 or less means 30 s.
     */
    override fun waitForDataOnCharacteristic(characteristicUUIDString: String, timeout: Int): ByteArray? {
        val characteristicUUID = characteristicUUIDString.toCharacteristicUuid()
        val channel = characteristicChannels[characteristicUUID]
        if (channel == null) {
            FensalorLogger.e("waitForDataOnCharacteristic on unsubscribed channel")
            return null
        }

        val actionName = "waitForDataOnCharacteristic($characteristicUUID)"
        return runTaskWithTimeoutAndDefault(actionName, defaultValue = byteArrayOf(), timeout = timeout.milliseconds) {
            // Takes the oldest queued notification. Receiving from a channel cancelled by
            // clearNotificationsChannel throws CancellationException, which ends in the empty
            // default if it reaches the catch below.
            channel.receive()
        }
    }

    /**
     * The value is put on the characteristic inside the subscribed action just before
     * writeCharacteristic. Success needs a CharacteristicWritten event for the same UUID with
     * GATT_SUCCESS.
     */
    override fun writeCharacteristic(serviceUUIDString: String, characteristicUUIDString: String, value: ByteArray): Boolean {
        if (!isDeviceConnected()) { return false }
        fensalorEventHandler.checkAndEmitErrorIfMissingPermission()
        val serviceUUID = serviceUUIDString.toCharacteristicUuid()
        val characteristicUUID = characteristicUUIDString.toCharacteristicUuid()
        val characteristic = getCharacteristic(serviceUUID, characteristicUUID) ?: return false
        val actionName = "writeCharacteristic($serviceUUIDString, $characteristicUUIDString)"
        val defaultValue = BluetoothEvent.CharacteristicWritten(characteristic, BluetoothGatt.GATT_FAILURE)
        return runTaskWithTimeoutAndDefault(actionName, defaultValue = defaultValue) {
            gattOperationResult<BluetoothEvent.CharacteristicWritten>(
                filterPredicate = { extractionEvents ->
                    merge(this, extractionEvents).first { event ->
                        (event is BluetoothEvent.CharacteristicWritten && event.characteristic.uuid == characteristic.uuid) ||
                            isDisconnectedStateChange(event) || isExtractionCanceledEvent(event)
                    } as? BluetoothEvent.CharacteristicWritten ?: defaultValue
                },
                action = {
                    characteristic.value = value
                    if (!bluetoothGatt.writeCharacteristic(characteristic)) { emit(defaultValue) }
                }
            )
        }.status == BluetoothGatt.GATT_SUCCESS
    }

    /**
     * This is implemented in native code, and runExtraction is the entry point that calls it.
     */
    override external fun startExtraction(deviceCallback: DeviceCallback, context: Int, options: ExtractorOptions?)

    /**
     * Blocks the calling thread while the task holds taskMutex, so GATT requests from this class
     * run one at a time. For example, timeout = 0.milliseconds becomes 30 s.
     * TimeoutCancellationException is a subclass of CancellationException, so it must be caught
     * first to get its own log message; both cases return defaultValue.
     */
    private fun <T> runTaskWithTimeoutAndDefault(
        actionName: String,
        defaultValue: T,
        timeout: Duration = DEFAULT_TASK_TIMEOUT,
        task: suspend () -> T
    ): T {
        val timeoutValue = if (timeout > Duration.ZERO) { timeout } else { DEFAULT_TASK_TIMEOUT }
        return try {
            @Suppress("UNCHECKED_CAST")
            taskMutex.runTaskWithTimeoutAndDefault(
                name = actionName,
                defaultValue = defaultValue,
                timeout = timeoutValue,
                task = task
            ) as T
        } catch (timeoutException: TimeoutCancellationException) {
            FensalorLogger.e(timeoutException, "Timeout for action: $actionName")
            defaultValue
        } catch (cancellationException: CancellationException) {
            FensalorLogger.e(cancellationException, "Job canceled for action: $actionName")
            defaultValue
        }
    }

    /**
     * Reads only the value last passed to updateConnectedState, not the live GATT state.
     */
    private fun isDeviceConnected(): Boolean = connectedState.value == BluetoothProfile.STATE_CONNECTED
    fun updateConnectedState(state: Int) { connectedState.value = state }
    /**
     * Cancelling the channels ends any receive in progress; clearing the map means later
     * waitForDataOnCharacteristic calls return null until notifications are enabled again.
     */
    fun clearNotificationsChannel() {
        characteristicChannels.values.forEach { channel: Channel<ByteArray> ->
            channel.cancel(CancellationException("Close down notification channel gracefully"))
        }
        characteristicChannels.clear()
    }

    /**
     * Clearing first drops notification bytes still queued from earlier traffic, so the new
     * extraction cannot read them.
     */
    fun runExtraction(callback: DeviceCallback, flags: Int, options: ExtractorOptions?, shouldClearNotificationsChannel: Boolean) {
        if (shouldClearNotificationsChannel) { clearNotificationsChannel() }
        startExtraction(callback, flags, options)
    }

    /**
     * True for any connection event that is not both successful and connected, so a connected
     * event with a failed status also ends a pending wait.
     */
    internal fun isDisconnectedStateChange(event: Any?) =
        event is BluetoothEvent.ConnectionStateChanged && !connected(event = event)
    /**
     * Matches only a DeviceError whose code equals EXTRACTION_CANCELED; other device errors do not
     * end a pending GATT wait.
     */
    internal fun isExtractionCanceledEvent(event: Any?) =
        event is FensalorExtractorEvent.DeviceError && event.error.errorCode == DeviceErrorCode.EXTRACTION_CANCELED.errorCode
    /**
     * Cancels every coroutine in ioScope. The scope cannot start new work afterwards, so the
     * peripheral should not be reused after close.
     */
    fun close() {
        FensalorLogger.d("close bluetooth peripheral")
        ioScope.cancel()
    }
}
