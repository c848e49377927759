/*
 * Makes the transmitter's advertising timeout 20 seconds during connect. start reads the
 * Synchronization characteristic; if the parsed timeout already matches, the step ends there,
 * otherwise a config request that keeps the read interval is written to the CGM control point. A
 * ControlPointGuard, reset with a write-ack step and an indication step, receives both callbacks
 * and passes the indication to ControlPointProcessor, which acts on response code 28 and ends the
 * step. All progress is kept as the connect step in the shared ConnectData, which isComplete
 * checks.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.tx.profile.AdvertisingConfigurationResponse;
import com.garvelin.dexcomlibrary.tx.profile.AdvertisingSyncCharacteristic;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;

final class AdvertisingSyncStrategy extends ConnectStrategy {

  private static final int ADV_TIMEOUT_SEC = 20;
  private final ConnectData m_data;
  private final ControlPointGuard m_controlPointGuard;

  public AdvertisingSyncStrategy(final ConnectData data) {
    m_data = data;
    m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, m_data, new ControlPointProcessor());
  }

  private void processAdvertisingConfigResponse(final byte[] data) {
    m_data.setConnectStep(ConnectStep.AdvertisingSyncConfigResponse);
    AdvertisingConfigurationResponse response = new AdvertisingConfigurationResponse(data);
    // A failed command status only adds a warning; the step still ends at AdvertisingSyncEnd, so
    // connecting carries on.
    if (response.getResponseCode() == 28) {
      if (response.getAdvertisingResponse() == 7
          && !response.isCommandStatusSuccess()) {
        m_data.addWarning("Advertising config failed.");
      }
    }

    m_data.setConnectStep(ConnectStep.AdvertisingSyncEnd);
  }

  @Override
  public boolean isComplete() {
    return m_data.getConnectStep() == ConnectStep.AdvertisingSyncEnd;
  }

  @Override
  public void onCharacteristicChanged(final BleAdapter ble, final Handle handle, final byte[] data) {
    m_controlPointGuard.evIndication(handle, data);
    m_controlPointGuard.process(ble);
  }

  @Override
  public void onCharacteristicRead(final BleAdapter ble, final Handle handle, final byte[] data, final int status) {
    // A failed read records the failure and disconnects; no end step is set, so isComplete stays
    // false.
    if (!ble.isSuccess(status)) {
      m_data.setFailure("Failed to read characteristic: 0x" + Integer.toHexString(status));
      ble.disconnect();
      return;
    }

    m_data.setConnectStep(ConnectStep.AdvertisingSyncReadResponse);
    final AdvertisingSyncCharacteristic.AdvertisingSync sync = AdvertisingSyncCharacteristic.parse(data);

    m_data.setAdvertisingSync(sync);

    // Example: a read timeout of 20 ends the step here with no write; any other value, say 30,
    // sends a request carrying the read interval and 20.
    if (isExpectedConfiguration(sync.getAdvertisingTimeoutSec())) {
      m_data.setConnectStep(ConnectStep.AdvertisingSyncEnd);
    } else {
      final byte[] request = CgmControlPoint.createAdvertisingConfigRequest(
          sync.getAdvertisingIntervalMs(), ADV_TIMEOUT_SEC);
      m_data.setConnectStep(ConnectStep.AdvertisingSyncConfigRequest);
      // Reset before the write, so the guard's two expected steps refer to this request's write
      // ack and indication.
      m_controlPointGuard.reset(ConnectStep.AdvertisingSyncConfigRequestWriteAck,
          ConnectStep.AdvertisingSyncConfigRequestIndicate);
      ble.writeCharacteristic(Handle.CgmControlPoint, request);
    }
  }

  @Override
  public void onCharacteristicWrite(BleAdapter ble, final Handle handle, final byte[] data, final int status) {
    if (!ble.isSuccess(status)) {
      m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
      ble.disconnect();
    } else {
      m_controlPointGuard.evWriteResponse(handle, data, status);
      m_controlPointGuard.process(ble);
    }
  }

  @Override
  public void start(final BleAdapter bleAdapter) {
    m_data.setConnectStep(ConnectStep.AdvertisingSyncStart);
    m_data.setConnectStep(ConnectStep.AdvertisingSyncRead);
    bleAdapter.readCharacteristic(Handle.Synchronization);
  }

  private boolean isExpectedConfiguration(final int advertisingTimeoutSec) {
    return advertisingTimeoutSec == ADV_TIMEOUT_SEC;
  }

  private class ControlPointProcessor implements ControlPointGuard.Processor {
    @Override
    public void process(final BleAdapter ble, final byte[] data) {
      int responseCode = CgmControlPoint.getResponseCode(data);
      if (responseCode == 28) {
        processAdvertisingConfigResponse(data);
      }
    }
  }
}
