/*
 * Runs the pairing stage. A keep-alive request goes to the authentication control point through a
 * ControlPointGuard, which is built with ControlPointProcessor, is fed the write acknowledgements
 * and indications, and is then asked to process them. A successful generic response leads to
 * disabling indications. The disable callback starts bonding, and onBonded raises the connection
 * priority and sets PairEnd, the step isComplete checks. A failed write or an unsuccessful
 * response records a failure and disconnects.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.ByteFormatter;
import com.garvelin.dexcomlibrary.tx.profile.AuthenticationControlPoint;

final class PairingStrategy extends ConnectStrategy {

    private final ConnectData m_data;
    private final ControlPointGuard m_controlPointGuard;

    public PairingStrategy(ConnectData data) {
        m_data = data;
        m_controlPointGuard = new ControlPointGuard(Handle.AuthenticationControlPoint,
                m_data, new ControlPointProcessor());
    }

    @Override
    public void start(BleAdapter bleAdapter) {
        m_data.setConnectStep(ConnectStep.PairStart);
        final byte[] request = AuthenticationControlPoint.createKeepConnectionAliveRequest(60);
        m_data.setConnectStep(ConnectStep.PairRequestKeepConnectionAlive);

        // The guard is reset with the expected write-ack and indication steps before the write, so
        // it is ready before any reply to that write can arrive.
        m_controlPointGuard.reset(
                ConnectStep.PairRequestKeepConnectionAliveWriteAck,
                ConnectStep.PairRequestKeepConnectionAliveIndicate);
        bleAdapter.writeCharacteristic(Handle.AuthenticationControlPoint, request);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter bleAdapter, Handle handle, byte[] data, int status) {
        if (!bleAdapter.isSuccess(status)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
            bleAdapter.disconnect();
        } else {
            // Only successful writes reach the guard; a failed write ends pairing at once.
            m_controlPointGuard.evWriteResponse(handle, data, status);
            m_controlPointGuard.process(bleAdapter);
        }
    }

    @Override
    public void onCharacteristicChanged(BleAdapter bleAdapter, Handle handle, byte[] value) {
        // Every indication, on any handle, is passed to the guard, which was built for the
        // authentication control point handle.
        m_controlPointGuard.evIndication(handle, value);
        m_controlPointGuard.process(bleAdapter);
    }

    @Override
    public void onCharacteristicChangedDisabled(BleAdapter bleAdapter, Handle handle, int status) {
        // The status is not examined; reaching this callback moves straight on to bond creation.
        m_data.setConnectStep(ConnectStep.PairAuthenticationControlPointIndicationsDisabled);
        bleAdapter.createBond();
        m_data.setConnectStep(ConnectStep.PairCreateBond);
    }

    @Override
    public void onBonded(BleAdapter bleAdapter) {
        // PairBondCreated and PairEnd are set one after the other, so isComplete turns true as
        // soon as bonding is reported.
        bleAdapter.updateConnectionPriority();
        m_data.setConnectStep(ConnectStep.PairBondCreated);
        m_data.setConnectStep(ConnectStep.PairEnd);
    }

    @Override
    public boolean isComplete() {
        return m_data.getConnectStep() == ConnectStep.PairEnd;
    }


    private class ControlPointProcessor implements ControlPointGuard.Processor {
        @Override
        public void process(BleAdapter adapter, byte[] data) {
            // Data that is not a generic response is ignored, and the stage keeps waiting.
            if (AuthenticationControlPoint.isGenericResponse(data)) {
                final AuthenticationControlPoint.GenericResponse response =
                        new AuthenticationControlPoint.GenericResponse(data);

                if (!response.isSuccess()) {
                    m_data.setFailure("Received an unsuccessful response: " + ByteFormatter.toHexWithLength(data));
                    adapter.disconnect();
                } else {
                    m_data.setConnectStep(ConnectStep.PairResponseKeepConnectionAlive);

                    m_data.setConnectStep(ConnectStep.PairAuthenticationControlPointDisableIndications);
                    // Pairing continues in onCharacteristicChangedDisabled once the adapter
                    // reports the indications disabled.
                    adapter.disableIndications(Handle.AuthenticationControlPoint);
                }
            }
        }

    }
}
