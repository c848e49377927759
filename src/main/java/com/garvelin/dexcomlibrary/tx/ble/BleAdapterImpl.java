/*
 * Maps the four mediator Handle values to the characteristics of the CGM GATT service and turns
 * each BleAdapter call into an Android BluetoothGatt operation, logging every outgoing operation
 * through ConnectData. setupHandles fills two lookup maps from the discovered service: handle to
 * characteristic for reads, writes and notification changes, and characteristic to handle for
 * getHandle. The read, write and notification methods look up their characteristic in the first
 * map, so they rely on setupHandles having run and found it. BluetoothGatt operations are
 * asynchronous, so their results arrive later through the gatt's callback rather than from these
 * methods.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.ArrayMap;

import com.garvelin.dexcomlibrary.logger.ByteFormatter;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.tx.mediator.BleAdapter;
import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;
import com.garvelin.dexcomlibrary.tx.mediator.Handle;

import java.util.UUID;

final class BleAdapterImpl implements BleAdapter {

    /**
     * Handle to characteristic; after setupHandles every handle is a key, but its value is null
     * when the service lacks that characteristic.
     */
    private ArrayMap<Handle, BluetoothGattCharacteristic> m_characteristics = new ArrayMap<>();
    /**
     * Characteristic to handle, used by getHandle; it is filled only when all four characteristics
     * were found.
     */
    private ArrayMap<BluetoothGattCharacteristic, Handle> m_handles = new ArrayMap<>();
    private final BluetoothGatt m_gatt;
    private final ConnectData m_data;

    /**
     * The descriptor found by this UUID is written to switch notifications or indications on or
     * off on the remote device.
     */
    private static final UUID ClientCharConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    BleAdapterImpl(BluetoothGatt gatt, ConnectData data) {
        m_gatt = gatt;
        m_data = data;
    }

    /**
     * Two steps are needed: the local flag only decides whether Android delivers incoming updates,
     * while the descriptor write tells the remote device to stop sending them.
     */
    private void disableCharacteristicUpdates(Handle handle) {
        final BluetoothGattCharacteristic gattCharacteristic = m_characteristics.get(handle);

        m_gatt.setCharacteristicNotification(gattCharacteristic, false);

        final BluetoothGattDescriptor clientCharConfig = gattCharacteristic.getDescriptor(ClientCharConfigUuid);

        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        clientCharConfig.setValue(value);

        m_data.log("[out] " + TxUuid.getName(gattCharacteristic.getUuid()) + "#disable_notif_indicate: " + ByteFormatter.toHexWithLength(value));

        m_gatt.writeDescriptor(clientCharConfig);
    }

    /**
     * The value picks the mode: enableIndications passes ENABLE_INDICATION_VALUE and
     * enableNotifications passes ENABLE_NOTIFICATION_VALUE.
     */
    private void enableCharacteristicUpdates(Handle handle, byte[] value) {
        final BluetoothGattCharacteristic gattCharacteristic = m_characteristics.get(handle);

        m_gatt.setCharacteristicNotification(gattCharacteristic, true);

        final BluetoothGattDescriptor clientCharConfig = gattCharacteristic.getDescriptor(ClientCharConfigUuid);
        clientCharConfig.setValue(value);

        m_data.log("[out] " + TxUuid.getName(gattCharacteristic.getUuid()) + "#enable_notif_indicate: " + ByteFormatter.toHexWithLength(value));
        m_gatt.writeDescriptor(clientCharConfig);
    }

    /**
     * Skips any characteristic that is missing, so the reverse map holds only the characteristics
     * that exist; setupHandles calls this only after all four were found.
     */
    private void setupCharacteristicsToHandles(BluetoothGatt gatt) {
        final BluetoothGattService dexcomService = gatt.getService(TxUuid.DexcomCgmServiceUuid);

        if(dexcomService == null) {
            return;
        }

        final BluetoothGattCharacteristic authenticationControlPoint = dexcomService.getCharacteristic(TxUuid.AuthenticationControlPointCharUuid);
        final BluetoothGattCharacteristic cgmControlPoint = dexcomService.getCharacteristic(TxUuid.CgmControlPointCharUuid);
        final BluetoothGattCharacteristic sync = dexcomService.getCharacteristic(TxUuid.SynchronizationCharUuid);
        final BluetoothGattCharacteristic exchange = dexcomService.getCharacteristic(TxUuid.ExchangeCharUuid);

        if(authenticationControlPoint != null) {
            m_handles.put(authenticationControlPoint, Handle.AuthenticationControlPoint);
        }

        if(cgmControlPoint != null) {
            m_handles.put(cgmControlPoint, Handle.CgmControlPoint);
        }

        if(sync != null) {
            m_handles.put(sync, Handle.Synchronization);
        }

        if(exchange != null) {
            m_handles.put(exchange, Handle.Exchange);
        }
    }

    /**
     * Puts every handle even when getCharacteristic returns null, which is why isHandlesCached
     * checks values rather than keys; with no service the map is left unchanged.
     */
    private void setupHandlesToCharacteristics(BluetoothGatt gatt) {
        final BluetoothGattService dexcomService = gatt.getService(TxUuid.DexcomCgmServiceUuid);

        if(dexcomService != null) {
            m_characteristics.put(Handle.AuthenticationControlPoint, dexcomService.getCharacteristic(TxUuid.AuthenticationControlPointCharUuid));
            m_characteristics.put(Handle.CgmControlPoint, dexcomService.getCharacteristic(TxUuid.CgmControlPointCharUuid));
            m_characteristics.put(Handle.Synchronization, dexcomService.getCharacteristic(TxUuid.SynchronizationCharUuid));
            m_characteristics.put(Handle.Exchange, dexcomService.getCharacteristic(TxUuid.ExchangeCharUuid));
        }
    }

    @Override
    public void createBond() {
        m_data.log("[out] create_bond");
        m_gatt.getDevice().createBond();
    }

    @Override
    public void disableIndications(Handle handle) {
        disableCharacteristicUpdates(handle);
    }

    @Override
    public void disconnect() {
        DexLog.i("TransmitterBLE", "disconnect() in BleAdapterImpl");
        m_data.log("[out] disconnect");
        m_gatt.disconnect();
    }

    @Override
    public void discoverServices() {
        m_data.log("[out] discover_services");
        m_gatt.discoverServices();
    }

    @Override
    public void enableIndications(Handle handle) {
        enableCharacteristicUpdates(handle, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    @Override
    public void enableNotifications(Handle handle) {
        enableCharacteristicUpdates(handle, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Returns null for a characteristic outside the reverse map, for example one from another
     * service or one seen before setupHandles filled the map.
     */
    public Handle getHandle(BluetoothGattCharacteristic characteristic) {
        return m_handles.get(characteristic);
    }

    @Override
    public boolean isBonded() {
        return m_gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean isHandlesCached() {
        // True only when all four lookups succeeded; if the service lacks Exchange, that key maps
        // to null and this returns false.
        return m_characteristics.get(Handle.AuthenticationControlPoint) != null &&
                m_characteristics.get(Handle.CgmControlPoint) != null &&
                m_characteristics.get(Handle.Synchronization) != null &&
                m_characteristics.get(Handle.Exchange) != null;
    }

    @Override
    public boolean isSuccess(int status) {
        return status == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public void readCharacteristic(Handle handle) {
        final BluetoothGattCharacteristic characteristic = m_characteristics.get(handle);
        m_data.log("[out] " + TxUuid.getName(characteristic.getUuid()) + "#read");

        // False means the request could not be started; true only means it was queued, and the
        // value arrives later in a callback.
        if(!m_gatt.readCharacteristic(characteristic)) {
            throw new RuntimeException("Failed to read GATT characteristic: " + handle);
        }
    }

    @Override
    public void readRemoteRssi() {
        m_data.log("[out] read_remote_rssi");
        m_gatt.readRemoteRssi();
    }

    /**
     * Example: if the service has all four characteristics, both maps are filled; if it lacks
     * Synchronization, only the forward map is filled (with a null entry), and getHandle returns
     * null for every characteristic.
     */
    public void setupHandles(BluetoothGatt gatt) {
        setupHandlesToCharacteristics(gatt);

        if(isHandlesCached()) {
            setupCharacteristicsToHandles(gatt);
        }
    }

    @Override
    public void updateConnectionPriority() {
        m_data.log("[out] request_conn_priority");
        // High priority asks the link for a shorter connection interval, which is faster at the
        // cost of more power.
        m_gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @Override
    public void writeCharacteristic(Handle handle, byte[] value) {
        final BluetoothGattCharacteristic gattCharacteristic = m_characteristics.get(handle);
        // The default write type expects the remote device to acknowledge the write.
        gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gattCharacteristic.setValue(value);

        m_data.log("[out] " + TxUuid.getName(gattCharacteristic.getUuid()) + "#write: " + ByteFormatter.toHexWithLength(value));

        if (!m_gatt.writeCharacteristic(gattCharacteristic)) {
            throw new RuntimeException("Failed to write GATT characteristic: " + handle);
        }
    }
}
