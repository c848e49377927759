/*
 * Wraps an active BLE scan for one transmitter ID. start builds a fresh ScanCallbackApi21 from the
 * adapter, listener and ID and starts it. stop hands that same callback to the adapter's LE
 * scanner to end the scan.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.TransmitterId;

public class TransmitterScanner {
  private final BluetoothAdapter m_ble;
  private final ScanListener m_listener;
  private final TransmitterId m_transmitterId;
  private ScanCallbackApi21 m_scanCallbackApi21;

  public TransmitterScanner(final BluetoothAdapter ble, final TransmitterId transmitterId,
      final ScanListener listener) {
    m_ble = ble;
    m_transmitterId = transmitterId;
    m_listener = listener;
  }

  public void start() {
    DexLog.i("TransmitterBLE", "[out] Start Active Scan (API 21)");
    m_scanCallbackApi21 = new ScanCallbackApi21(m_ble, m_listener, m_transmitterId);
    m_scanCallbackApi21.start();
  }

  public void stop() {
    // The callback is cleared only after stopScan ran; if getBluetoothLeScanner returns null, the
    // reference is kept so a later stop call can try again.
    if (m_scanCallbackApi21 != null) {
      DexLog.i("TransmitterBLE", "[in] Stop Active Scan (API 21)");
      BluetoothLeScanner bluetoothLeScanner = m_ble.getBluetoothLeScanner();
      if (bluetoothLeScanner != null) {
        bluetoothLeScanner.stopScan(m_scanCallbackApi21);
        m_scanCallbackApi21 = null;
      }
    }
  }
}
