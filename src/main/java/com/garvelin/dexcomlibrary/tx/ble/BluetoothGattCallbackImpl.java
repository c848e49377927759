/*
 * Receives Android GATT callbacks for one transmitter connection. Each incoming event is logged
 * into the per-connection ConnectData, and characteristic, descriptor, RSSI and service-discovery
 * events go to a CgmConnectionStatechart through a BleAdapterImpl that wraps the BluetoothGatt.
 * The first connection-state change asks the ConnectionListener for a ConnectData and builds the
 * statechart around it. A successful connect creates the adapter and starts the statechart. Any
 * other state or status records the disconnect status and time, drops the adapter and hands the
 * ConnectData back through disconnected(). Every overridden callback except
 * onConnectionStateChange catches any Throwable, records it as the connection's failure and calls
 * gatt.disconnect().
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.garvelin.dexcomlibrary.logger.ByteFormatter;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.RtcSyncTime;
import com.garvelin.dexcomlibrary.tx.mediator.CgmConnectionStatechart;
import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;

import java.util.Arrays;

final class BluetoothGattCallbackImpl extends BluetoothGattCallback
{
    /**
     * Expected transmitter; on a successful connect it is compared with the ID in ConnectData, and
     * a mismatch ends the connection.
     */
    private final TransmitterId m_transmitterId;
    private final String m_deviceAddress;
    private final ConnectionListener m_listener;
    /**
     * Non-null only between a successful connect and the next disconnect state change; it doubles
     * as the guard against starting a second session on the same callback.
     */
    private BleAdapterImpl m_adapter;
    /**
     * Created lazily by the first state change and kept until reset(), so the same ConnectData and
     * statechart span later state changes of this callback.
     */
    private ConnectData m_connectData;
    private CgmConnectionStatechart m_statechart;

    public BluetoothGattCallbackImpl(TransmitterId transmitterId, String deviceAddress, ConnectionListener listener)
    {
        m_transmitterId = transmitterId;
        m_deviceAddress = deviceAddress;
        m_listener = listener;
    }

    public void onBonded(BluetoothDevice bluetoothDevice)
    {
        // Before the first state change there is no statechart or ConnectData yet, so a bond event
        // at that point is dropped.
        if (m_statechart != null)
        {
            m_connectData.log("Bond created: " + bluetoothDevice.getName());
            m_statechart.onBonded(m_adapter);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        try
        {
            m_connectData.log("[in] " + TxUuid.getName(characteristic.getUuid()) + "#indicate|notify: " + ByteFormatter.toHexWithLength(characteristic.getValue()));
            // The adapter maps the platform characteristic to the handle the statechart works
            // with; that mapping is only built once services are discovered.
            m_statechart.onCharacteristicChanged(m_adapter, m_adapter.getHandle(characteristic), characteristic.getValue());
        }
        catch (Throwable ex)
        {
            DexLog.e("DEXCOM_LOG", "onCharacteristicChanged: "+ex.getMessage());
            ex.printStackTrace();
            m_connectData.setFailure("Error: onCharacteristicChanged", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        try
        {
            m_connectData.log("[in] " + TxUuid.getName(characteristic.getUuid()) + "#read (0x" + Integer.toHexString(status) + "): " + ByteFormatter.toHexWithLength(characteristic.getValue()));
            // The raw GATT status is passed along so the statechart decides whether the read
            // counts as successful.
            m_statechart.onCharacteristicRead(m_adapter, m_adapter.getHandle(characteristic), characteristic.getValue(), status);
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onCharacteristicRead", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        try
        {
            m_connectData.log("[in] " + TxUuid.getName(characteristic.getUuid()) + "#write_resp (0x" + Integer.toHexString(status) + "): " + ByteFormatter.toHexWithLength(characteristic.getValue()));
            m_statechart.onCharacteristicWrite(m_adapter, m_adapter.getHandle(characteristic), characteristic.getValue(), status);
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onCharacteristicWrite", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        DexLog.i("TransmitterBLE", "onConnectionStateChange");

        DexLog.e("TransmitterBLE", "Dexcom connection change state is " + Integer.toString(newState));

        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            DexLog.i("TransmitterBLE", "Connected (0x" + status + "): " + gatt.getDevice().getName());
        }

        try
        {
            // Lazy creation means the listener builds the ConnectData (and its connect timestamp)
            // at the first state change, not when the callback object is constructed.
            if (m_connectData == null)
            {
                m_connectData = m_listener.connected(m_deviceAddress);

                m_statechart = new CgmConnectionStatechart(m_connectData);
            }

            if (newState == BluetoothProfile.STATE_CONNECTED && isSuccess(status))
            {
                m_connectData.log("[in] connect @" + m_connectData.getConnectTimestamp());

                // Guards against a connection that completes after the provider's transmitter ID
                // changed; the early return skips the disconnected() call in finally, which
                // happens later when the disconnect state change arrives.
                if (!m_transmitterId.equals(m_connectData.getTransmitterId()))
                {
                    m_connectData.addWarning("Connected to Transmitter after SN has changed.");
                    gatt.disconnect();
                    return;
                }

                // A second successful connect while an adapter exists only adds a warning and
                // keeps the running session untouched.
                if (m_adapter != null)
                {
                    m_connectData.addWarning("Already in an active connection.");
                    return;
                }

                // Creating the adapter before start() lets the statechart issue GATT operations
                // right away.
                m_adapter = new BleAdapterImpl(gatt, m_connectData);
                m_statechart.start(m_adapter);
            }
            else
            {
                m_connectData.log("[in] disconnect (0x" + Integer.toHexString(status) + ")");
                // Example: newState STATE_CONNECTED with a non-zero status lands here, so the link
                // is torn down explicitly and the attempt is still reported as a disconnect below.
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    gatt.disconnect();
                }

                m_connectData.setDisconnectStatus(status);
                m_connectData.setDisconnectTimestamp(RtcSyncTime.now());
            }
        }
        finally
        {
            // Runs even if the try block throws, so any outcome other than a successful connect
            // ends with the adapter cleared and the listener told.
            if ((BluetoothProfile.STATE_CONNECTED == newState) && isSuccess(status))
            {
                DexLog.i("TransmitterBLE", "Not calling disconnected() , newstate is " + newState + " , status is : " + status);
            }
            else
            {
                DexLog.i("TransmitterBLE", "State when disconnected() called is " + newState + " , status is : " + status);
                // Clearing the adapter lets the next successful connect pass the already-connected
                // guard.
                m_adapter = null;
                m_listener.disconnected(m_connectData);
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        try
        {
            m_connectData.log("[in] " + TxUuid.getName(descriptor.getUuid()) + "# desc_read(0x" + Integer.toHexString(status) + "): "+ByteFormatter.toHexWithLength(descriptor.getValue()));
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onDescriptorRead", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        try
        {
            m_connectData.log("[in] " + TxUuid.getName(descriptor.getUuid()) + "#desc_write (0x" + Integer.toHexString(status) + "): "+ByteFormatter.toHexWithLength(descriptor.getValue()));

            // Any written value other than the disable value, for example the notify or indicate
            // enable value, is treated as enabling changes.
            if (!Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, descriptor.getValue()))
            {
                m_statechart.onCharacteristicChangedEnabled(m_adapter, m_adapter.getHandle(descriptor.getCharacteristic()), status);
            }
            else
            {
                m_statechart.onCharacteristicChangedDisabled(m_adapter, m_adapter.getHandle(descriptor.getCharacteristic()), status);
            }
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onDescriptorWrite", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
        try
        {
            m_connectData.log("[in] mtu_changed (0x" + Integer.toHexString(status) + "): "+mtu);
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onMtuChanged", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        try
        {
            m_connectData.log("[in] read_remote_rssi (0x" + Integer.toHexString(status) + "): "+rssi);
            m_statechart.onReadRemoteRssi(m_adapter, rssi, status);
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onReadRemoteRssi", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
        try
        {
            m_connectData.log("[in] reliable_write(0x" + Integer.toHexString(status) + ")");
        }
        catch (Throwable ex)
        {
            m_connectData.setFailure("Error: onReliableWriteCompleted", ex);
            gatt.disconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        try
        {
            m_connectData.log("[in] discover_services (0x" + Integer.toHexString(status) + ")");

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Handles must be mapped before the statechart runs, because all later getHandle
                // lookups depend on them.
                m_adapter.setupHandles(gatt);

                m_statechart.onServicesDiscovered(m_adapter, status);
            }
            else
            {
                // A failed discovery does not reach the statechart; the connection is simply
                // dropped.
                gatt.disconnect();
            }
        }
        catch (Throwable ex)
        {
            DexLog.e("TransmitterBLE", ex.getMessage(), ex);
            m_connectData.setFailure("Error: onServicesDiscovered", ex);
            gatt.disconnect();
        }
    }

    private boolean isSuccess(int status)
    {
        return status == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Leaves m_adapter as is; the next state change builds a new ConnectData and statechart.
     */
    public void reset()
    {
        m_connectData = null;
        m_statechart = null;
    }
}
