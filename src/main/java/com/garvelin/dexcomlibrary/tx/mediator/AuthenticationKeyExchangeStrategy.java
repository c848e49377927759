/*
 * Rotates the app-level authentication key when ConnectData reports it as due for exchange. start
 * either ends the step at once, or makes a new 16-character key, moves the old primary key to the
 * secondary slot, clears the timestamp and writes a change-key request to the CGM control point.
 * The guard receives the write ack and the indication. A response with code 16 and length one
 * stamps the current time and ends the step; any other length disconnects.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;

import java.util.UUID;

final class AuthenticationKeyExchangeStrategy extends ConnectStrategy {
  private final ConnectData m_data;
  private final ControlPointGuard m_controlPointGuard;

  public AuthenticationKeyExchangeStrategy(final ConnectData data) {
    m_data = data;
    m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, m_data, new ControlPointProcessor());
  }

  private void processAppLevelKeyAccepted(final BleAdapter ble, final byte[] data) {
    if (data.length == 1) {
      m_data.setConnectStep(ConnectStep.AuthenticationExchangeResponse);
      // Copies the new primary into the secondary slot, so both slots now hold the accepted key.
      m_data.setAppAuthenticationSecondaryKey(m_data.getAppAuthenticationPrimaryKey());
      m_data.setAppAuthenticationTimestamp(SystemTime.getCurrentSystemTime());
      m_data.setConnectStep(ConnectStep.AuthenticationExchangeEnd);
    } else {
      // Any response other than a single byte drops the link without recording a failure.
      ble.disconnect();
    }
  }

  @Override
  public boolean isComplete() {
    return m_data.getConnectStep() == ConnectStep.AuthenticationExchangeEnd;
  }

  @Override
  public void onCharacteristicChanged(final BleAdapter ble, final Handle handle, final byte[] data) {
    m_controlPointGuard.evIndication(handle, data);
    m_controlPointGuard.process(ble);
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
  public void start(final BleAdapter ble) {
    m_data.setConnectStep(ConnectStep.AuthenticationExchangeStart);
    if (!m_data.isAppAuthenticationKeyExchangeRequired(SystemTime.getCurrentSystemTime())) {
      m_data.setConnectStep(ConnectStep.AuthenticationExchangeEnd);
      return;
    }

    m_data.log("Application Key is expired");
    m_data.setConnectStep(ConnectStep.AuthenticationExchangeRequest);
    // A random UUID string without hyphens is 32 lowercase hex characters; the first 16 become the
    // new key.
    final String newAppKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
    m_data.setAppAuthenticationSecondaryKey(m_data.getAppAuthenticationPrimaryKey());
    m_data.setAppAuthenticationPrimaryKey(newAppKey);
    // The timestamp stays null until the transmitter confirms the key, so an interrupted exchange
    // leaves no accepted time.
    m_data.setAppAuthenticationTimestamp(null);

    final byte[] request = CgmControlPoint.createChangeToNewAppLevelKeyRequest(newAppKey);

    m_controlPointGuard.reset(ConnectStep.AuthenticationExchangeRequestWriteAck,
        ConnectStep.AuthenticationExchangeRequestIndicate);
    ble.writeCharacteristic(Handle.CgmControlPoint, request);
  }

  private class ControlPointProcessor implements ControlPointGuard.Processor {

    @Override
    public void process(final BleAdapter ble, final byte[] data) {
      int responseCode = CgmControlPoint.getResponseCode(data);
      if (responseCode == 16) {
        processAppLevelKeyAccepted(ble, data);
      }
    }
  }
}
