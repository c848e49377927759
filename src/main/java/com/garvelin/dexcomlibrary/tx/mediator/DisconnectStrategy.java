/*
 * Ends the session by writing a disconnect request to the CGM control point and treating the write
 * callback as completion.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;

public class DisconnectStrategy extends ConnectStrategy {
    private final ConnectData m_data;

    public DisconnectStrategy(ConnectData data) {
        m_data = data;
    }

    @Override
    public boolean isComplete() {
        return m_data.getConnectStep() == ConnectStep.DisconnectEnd;
    }

    @Override
    public void start(BleAdapter adapter) {
        m_data.setConnectStep(ConnectStep.DisconnectStart);
        byte[] request = CgmControlPoint.createDisconnectRequest();
        adapter.writeCharacteristic(Handle.CgmControlPoint, request);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] payload, int status) {
        // Any write callback, on any handle and with any status, moves the phase to DisconnectEnd.
        m_data.setConnectStep(ConnectStep.DisconnectEnd);
    }
}
