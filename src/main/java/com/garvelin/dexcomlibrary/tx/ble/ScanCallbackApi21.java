/*
 * Runs a filtered BLE scan on Android API 21 and later for one transmitter. start() filters on the
 * advertised service UUID and on a device name made from ADVERTISED_PREFIX_NAME plus the last two
 * characters of the transmitter ID. onScanResult checks that name again, reports the first match
 * to the ScanListener, then clears m_isEnabled so later results and failures are ignored. Three
 * failure codes report the error, stop the scan and restart it, at most once for this object.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.TransmitterId;

import java.util.Collections;
import java.util.List;

class ScanCallbackApi21 extends ScanCallback
{
    private static final String ADVERTISED_PREFIX_NAME = "Dexcom";
    private final ScanListener m_listener;
    private final BluetoothAdapter m_ble;
    private TransmitterId m_transmitterId;
    private boolean m_isEnabled = true;
    /**
     * Never cleared, so across the whole life of this object the scan is restarted at most once.
     */
    private boolean m_hasRestarted = false;

    public ScanCallbackApi21(BluetoothAdapter ble, ScanListener listener, TransmitterId transmitterId)
    {
        m_ble = ble;
        m_listener = listener;
        m_transmitterId = transmitterId;
    }

    private static String getAdvertisedName(TransmitterId transmitterId)
    {
        final String s = transmitterId.toString();
        // Example: an ID whose string form ends in "7K" gives ADVERTISED_PREFIX_NAME followed by
        // "7K"; an ID string shorter than two characters makes substring throw.
        return ADVERTISED_PREFIX_NAME + s.substring(s.length() - 2);
    }

    public void onScanFailed(int errorCode)
    {
        DexLog.i("TransmitterBLE","onScanFailed(), code : " + errorCode);

        // After a match the callback is disabled, so late failures are no longer reported.
        if (!m_isEnabled)
        {
            DexLog.i("TransmitterBLE","Returning from onScanFailed as m_isEnabled = false");
            return;
        }

        switch (errorCode)
        {
            // A scan already running with this callback is not treated as an error and is not
            // reported.
            case SCAN_FAILED_ALREADY_STARTED:
                DexLog.w("TransmitterBLE", "Scan already started.");
                break;

            case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
            case SCAN_FAILED_FEATURE_UNSUPPORTED:
            case SCAN_FAILED_INTERNAL_ERROR:
                // For these codes the failure is reported, then the scan restarts once with the same
                // filter.
                m_listener.scanFailed("{ ScanErrorCode: " + errorCode + " }");
                stop();
                if (!m_hasRestarted)
                {
                    m_hasRestarted = true;
                    start();
                }
                break;

            default:
                m_listener.scanFailed("{ ScanErrorCode: " + errorCode + " }");
                break;
        }
    }

    public void onScanResult(int callbackType, ScanResult result)
    {
        DexLog.i("TransmitterBLE","OnScanResult " + this);

        if (!m_isEnabled)
        {
            DexLog.i("TransmitterBLE","m_isEnabled = false, returning");
            return;
        }


        BluetoothDevice device = result.getDevice();

        // The name is compared again on top of the scan filter; a device with no name gives null
        // and is skipped.
        if (!getAdvertisedName(m_transmitterId).equals(result.getDevice().getName()))
        {
            DexLog.i("TransmitterBLE","Wrong advertising name");
            return;
        }

        DexLog.i("TransmitterBLE","Found matching Transmitter: " + result);

        // Cleared before notifying, so further results while the scan keeps running are dropped
        // and only one device is ever reported; this method does not stop the scan itself.
        m_isEnabled = false;

        m_listener.scanResult(m_transmitterId, device);
    }

    public void start()
    {
        DexLog.i("TransmitterBLE","start() in ScanCallbackApi21");

        BluetoothLeScanner scanner = m_ble.getBluetoothLeScanner();

        // The scanner is null while Bluetooth is off; then no scan starts and no failure is
        // reported.
        if (scanner != null)
        {

            ScanFilter.Builder uuidFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(TxUuid.DexcomAdvertisedUuid));
            uuidFilter.setDeviceName(getAdvertisedName(m_transmitterId));

            List<ScanFilter> filters = Collections.singletonList(uuidFilter.build());

            ScanSettings settings = new ScanSettings.Builder()
                    .setReportDelay(0)
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            DexLog.i("TransmitterBLE","About to startScan()");
            scanner.startScan(filters, settings, this);
            DexLog.i("TransmitterBLE","startScan() executed");
        }
    }

    private void stop()
    {
        DexLog.i("TransmitterBLE","stop() in ScanCallbackApi21");
        BluetoothLeScanner scanner = m_ble.getBluetoothLeScanner();
        if (scanner != null)
        {
            DexLog.i("TransmitterBLE","Scanner is not null, calling stopScan()");
            scanner.stopScan(this);
        }
    }
}
