/*
 * Runs the scan-and-connect cycle for one transmitter. start() asks the provider for connection
 * criteria and either starts a TransmitterScanner or opens a GATT connection straight away,
 * depending on whether the stored address is a valid Bluetooth address. Each GATT connection gets
 * a fresh BluetoothGattCallbackImpl. That callback calls connected() to get a new ConnectData and
 * disconnected() when the attempt ends. disconnected() reports success or error to the
 * EventListener and, unless an immediate scan is allowed, pauses under a partial wake lock. Every
 * public entry point runs under m_lock, and those pauses sleep while holding it, so other callers
 * block until they end.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectionCriteriaProvider;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.RtcSyncTime;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.tx.mediator.ConnectData;

import java.util.concurrent.TimeUnit;

public class ConnectionController implements ScanListener, ConnectionListener
{
    private final Object m_lock = new Object();
    /**
     * Set only after start() has launched a scan or connect, and cleared by stop(); scan results
     * arriving while it is false do not open a connection.
     */
    private boolean m_isControllerActive = false;

    private final BluetoothAdapter m_ble;
    private final Context m_context;
    private final ConnectionCriteriaProvider m_provider;
    private final EventListener m_listener;

    private TransmitterScanner m_scanner;
    /**
     * At most one GATT connection is kept open; connectNewGatt() and closeGatt() keep this field
     * and m_gattCallback in step.
     */
    private BluetoothGatt m_gatt;
    private BluetoothGattCallbackImpl m_gattCallback;
    private PowerManager.WakeLock m_wakeLock;

    private static final String TRANSMITTER_SIMULATOR_VERSION = "0.0.0.1";

    public ConnectionController(Context context, ConnectionCriteriaProvider provider, EventListener listener)
    {
        DexLog.i("TransmitterBLE", "ConnectionController() creation");

        // The application context is kept so the controller does not hold on to a shorter-lived
        // context passed in.
        m_context = context.getApplicationContext();
        m_provider = provider;
        m_listener = listener;

        BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        m_ble = btManager.getAdapter();

        // Wake lock held while waiting between connections
        PowerManager powerManager =(PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off.
        m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BLE.ScanDelay");

    }

    private void closeGatt()
    {
        DexLog.i("TransmitterBLE","DEXCOM_LOG closeGatt()");

        if (m_gatt != null)
        {
            DexLog.i("TransmitterBLE","DEXCOM_LOG Closing GATT as it's different than null");
            m_gatt.disconnect();
            m_gatt.close();
            m_gatt = null;
            m_gattCallback = null;
        }
    }

    private void connectNewGatt(TransmitterId transmitterId, BluetoothDevice device, boolean isReconnect)
    {
        // Closing any previous GATT first ensures only one connection and one callback are active
        // at a time.
        closeGatt();

        DexLog.i("TransmitterBLE","[out] connect: auto=" + isReconnect);
        m_gattCallback = new BluetoothGattCallbackImpl(transmitterId, device.getAddress(), this);
        DexLog.i("TransmitterBLE","DEXCOM_LOG calling connectGatt in ConnectionController");
        // The boolean is the autoConnect flag of connectGatt; both callers pass false, so the
        // connection is attempted directly.
        m_gatt = device.connectGatt(m_context, isReconnect, m_gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void scanOrReconnect()
    {
        DexLog.i("TransmitterBLE","scanOrReconnect()");

        ConnectCriteria connect = m_provider.getConnection();

        String addr = connect.getDeviceAddress();

        DexLog.i("TransmitterBLE","Address in scannOrReconnect is : " + addr);

        // A null or malformed address fails this check, so the transmitter is found by scan; a
        // well-formed colon-separated address is used to connect directly without scanning.
        if (!BluetoothAdapter.checkBluetoothAddress(addr))
        {
            DexLog.i("TransmitterBLE","CheckBluetoothAddress returns false");
            m_scanner = new TransmitterScanner(m_ble, connect.getTransmitterId(), this);
            m_scanner.start();
            m_listener.evScanStart(connect.getTransmitterId(), connect.getDeviceAddress());
        }
        else
        {
            DexLog.i("TransmitterBLE","Getting remote device");
            BluetoothDevice device = m_ble.getRemoteDevice(addr);
            DexLog.i("TransmitterBLE","Calling connectNewGatt() with TRUE");
            connectNewGatt(connect.getTransmitterId(), device, false);
        }
    }

    private void waitForReceiverSlot()
    {
        DexLog.i("TransmitterBLE","waitForReceiverSlot()");

        String className = "Class:ConnectionController";
        long startTime = SystemClock.elapsedRealtime();

        // The ten-minute timeout makes the platform release the lock even if the release below
        // were never reached.
        m_wakeLock.acquire(TimeUnit.MINUTES.toMillis(10));

        try
        {
            // Pauses 3000 ms before returning to the caller, which still holds m_lock.
            Thread.sleep(3000);
        }
        catch (Throwable t)
        {
            // Interrupt signal used to wake up the sleeping thread
            closeGatt();
        }
        finally
        {
            DexLog.i("TransmitterBLE", className + ", Time spent in sleep(ms): " + (SystemClock.elapsedRealtime() - startTime));
            // The lock may already have been released by its timeout, and releasing an unheld wake
            // lock throws, hence the check.
            if(m_wakeLock.isHeld())
                m_wakeLock.release();
        }
    }

    private void waitForTransmitterSimulator()
    {
        DexLog.i("TransmitterBLE","waitForTransmitterSimulator()");

        m_wakeLock.acquire(TimeUnit.MINUTES.toMillis(10));

        try
        {
            long startTime = SystemClock.elapsedRealtime();

            try
            {
                // Pauses 12000 ms instead of the normal 3000 ms used for other transmitter
                // versions.
                Thread.sleep(12000);
            }
            catch(Throwable t)
            {
                closeGatt();
            }
            DexLog.i("TransmitterBLE", "Time spent in sleep(ms): " + (SystemClock.elapsedRealtime() - startTime));
        }
        finally
        {
            if(m_wakeLock.isHeld())
                m_wakeLock.release();
        }
    }

    // called when removed...
    public void bondNone(BluetoothDevice device)
    {
        synchronized (m_lock)
        {
            // Events for any device other than the one on the current GATT are ignored.
            if (m_gatt != null && device.equals(m_gatt.getDevice()))
            {
                DexLog.i("TransmitterBLE","Bond for device was removed.  Restart BLE scan/connect");

                m_gatt.disconnect();
                closeGatt();
                // Restarts discovery from scratch, which uses the provider's current criteria.
                scanOrReconnect();
            }
        }
    }

    public void bonded(BluetoothDevice device)
    {
        synchronized (m_lock)
        {
            if (m_gatt != null && m_gatt.getDevice().equals(device))
            {
                // Bonding is forwarded to the active callback only when it concerns the device of
                // the current GATT.
                m_gattCallback.onBonded(device);
            }
        }
    }

    public ConnectData connected(String address)
    {
        DexLog.i("TransmitterBLE","connected() to " + address);

        synchronized (m_lock)
        {
            ConnectCriteria connect = m_provider.getConnection();

            // Builds the connection record from whatever criteria the provider returns right now;
            // RtcSyncTime pairs the wall-clock time with elapsed realtime as the connect
            // reference.
            final ConnectData data = new ConnectData(
                new RtcSyncTime(SystemTime.getCurrentSystemTime(), SystemClock.elapsedRealtime()),
                address,
                connect.getTransmitterInfo(),
                connect.getSensorCodeInfo(),
                connect.getCommandQueue(),
                connect.getBackfillCriteria(),
                connect.getDiagnosticDataCriteria(),
                connect.getMotionDataCriteria(),
                connect.getAppAuthenticationPrimaryKey(),
                connect.getAppAuthenticationSecondaryKey(),
                connect.getAppAuthenticationTimestamp());

            return data;
        }
    }

    public void disconnected(ConnectData connectData)
    {
        DexLog.i("TransmitterBLE","disconnected() in ConnectionController");
        synchronized (m_lock)
        {
            // On success the GATT stays open until the next connectNewGatt() or stop(); on failure
            // it is closed at once so the next attempt starts clean.
            if (connectData.isConnectSuccess())
            {
                m_listener.evConnectionSuccess(connectData);
                m_listener.evInterval();
            }
            else
            {
                m_listener.evConnectionError(connectData);
                closeGatt();
            }

            if (!connectData.isImmediateScanValid())
            {
                DexLog.i("TransmitterBLE","Triggering a wait...");

                // The pause length depends on the transmitter version: a version equal to
                // TRANSMITTER_SIMULATOR_VERSION gets the 12-second wait, any other the 3-second
                // wait.
                if(connectData.getTransmitterInfo().getTransmitterVersion().equals(TRANSMITTER_SIMULATOR_VERSION))
                {
                DexLog.i("TransmitterBLE","Transmitter version : " + connectData.getTransmitterInfo().getTransmitterVersion());

                    waitForTransmitterSimulator();
                }
                else
                {
                    waitForReceiverSlot();
                }
            }
        }
    }

    public void scanFailed(String message)
    {
        DexLog.i("TransmitterBLE","scanFailed() in ConnectionController");

        synchronized (m_lock)
        {
            m_listener.evScanError(message);
        }
    }

    public void scanResult(TransmitterId id, BluetoothDevice device)
    {
        DexLog.i("TransmitterBLE","scanResult() in ConnectionController");

        synchronized (m_lock)
        {
            // The scanner is stopped before connecting so scanning and the new connection do not
            // overlap.
            if (m_scanner != null)
            {
                DexLog.i("TransmitterBLE","Stopping scanner in scanResult");
                m_scanner.stop();
                m_scanner = null;
            }

            // Because start() holds m_lock while it starts the scan and sets the flag, a result
            // arriving during start() waits here until the flag is true.
            if (m_isControllerActive)
            {
                connectNewGatt(id, device, false);
            }
        }
    }

    public void start()
    {
        DexLog.i("TransmitterBLE","start() in ConnectionController");

        synchronized (m_lock)
        {
            // With Bluetooth off or absent nothing starts and the controller stays inactive, with
            // no event sent to the listener.
            if (m_ble == null || !m_ble.isEnabled())
            {
                DexLog.i("TransmitterBLE","Scan not started. Bluetooth is currently disabled");
            }
            else
            {
                DexLog.i("TransmitterBLE","Calling evCommunicationStart() in ConnectionController");
                m_listener.evCommunicationStart();
                scanOrReconnect();

                m_isControllerActive = true;
            }
        }
    }

    public void stop()
    {
        DexLog.i("TransmitterBLE","stop() in ConnectionController");
        synchronized (m_lock)
        {
            if (m_scanner != null)
            {
                DexLog.i("TransmitterBLE","Stopping scanner in stop()");
                m_scanner.stop();
                m_scanner = null;
            }

            // Scanner first, then GATT, then the end event, so listeners see communication end
            // only after both are shut down.
            closeGatt();
            m_listener.evCommunicationEnd();

            m_isControllerActive = false;
        }
    }
}
