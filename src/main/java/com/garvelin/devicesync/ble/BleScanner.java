package com.garvelin.devicesync.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garvelin.util.exception.BleUnavailableException;

/**
 * Used to report results of scanning for ble devices from other parts of the sync code.
 */
public class BleScanner {

  /**
   * Receives pairing outcomes. bluetoothDevice may be null when no address or adapter was
   * available.
   */
  public interface BleScannerListener {
    void onBleScanReceived(boolean result, BleSyncService.PairingResult pairingResult, BluetoothDevice bluetoothDevice);
  }

  /**
   * Never returns false. A missing Bluetooth LE feature is reported by throwing instead.
   */
  public static boolean isBleAvailable(Context context) throws BleUnavailableException {
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      throw new BleUnavailableException(BleUnavailableException.Reason.BLE_FEATURE);
    } else {
      return true;
    }
  }
}
