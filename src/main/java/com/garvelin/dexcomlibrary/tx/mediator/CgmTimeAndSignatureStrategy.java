/*
 * Fetches the transmitter's current time and session signature over the CGM control point. start
 * writes a single request, the guard relays the write acknowledgement and the indication, and
 * ControlPointProcessor acts only on response code 37. The handler pairs the current system time
 * with the transmitter's reported time in a TransmitterSyncTime and stores it, together with the
 * session signature, in the shared ConnectData. An unrecoverable status disconnects; otherwise the
 * step becomes CgmTimeEnd, which isComplete tests.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.TxTimeAndSessionSignatureResponse;

/**
 * Query strategy that queries CGM time and session signature
 */
final class CgmTimeAndSignatureStrategy extends ConnectStrategy {

    private final ControlPointGuard m_controlPointGuard;
    private final ConnectData m_data;

    public CgmTimeAndSignatureStrategy(ConnectData data) {
        m_data = data;
        m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, data, new ControlPointProcessor());
    }

    private class ControlPointProcessor implements ControlPointGuard.Processor {
        @Override
        public void process(BleAdapter adapter, byte[] pkt) {
            byte responseCode = CgmControlPoint.getResponseCode(pkt);
            switch (responseCode) {
                // transmitter time and session signature response
                case 37:
                    processTxTimeAndSessionSignatureResponse(adapter, pkt);
                    break;
            }
        }
    }

    private void processTxTimeAndSessionSignatureResponse(BleAdapter adapter, byte[] pkt) {
        // System time is read before the packet is parsed, which keeps it close to the moment the
        // indication arrived so the pairing with the transmitter time is tight.
        SystemTime systemTime = SystemTime.getCurrentSystemTime();

        m_data.setConnectStep(ConnectStep.CgmTimeResponseTxTimeAndSessionSignature);
        TxTimeAndSessionSignatureResponse response = new TxTimeAndSessionSignatureResponse(pkt);
        m_data.setSessionSignature(TransmitterTime.create(response.getSessionSignature()));
        m_data.setTransmitterSyncTime(new TransmitterSyncTime(systemTime, new TransmitterTime(response.getCurrentTransmitterTime())));

        // The status code is stored before the check, so it is kept even when the connection is
        // then dropped.
        m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());
        if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode())) {
            adapter.disconnect();
        } else {
            m_data.setConnectStep(ConnectStep.CgmTimeEnd);
        }
    }

    @Override
    public boolean isComplete() {
        // This is false after a disconnect for an unrecoverable status, because the step stays at
        // the response step.
        return (m_data.getConnectStep() == ConnectStep.CgmTimeEnd);
    }

    @Override
    public void onCharacteristicChanged(BleAdapter adapter, Handle handle, byte[] pkt) {
        m_controlPointGuard.evIndication(handle,pkt);
        m_controlPointGuard.process(adapter);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] pkt, int status) {
        // A write error records the status in hex and disconnects, and the guard never sees the
        // event.
        if (!adapter.isSuccess(status)) {
            m_data.setFailure("Characteristic write failure: 0x" + Integer.toHexString(status));
            adapter.disconnect();
        } else {
            m_controlPointGuard.evWriteResponse(handle,pkt,status);
            m_controlPointGuard.process(adapter);
        }
    }

    @Override
    public void start(BleAdapter adapter) {
        m_data.setConnectStep(ConnectStep.CgmTimeStart);
        byte[] tx_time_and_sig_request = CgmControlPoint.createTxTimeAndSessionSignatureRequest();
        m_data.setConnectStep(ConnectStep.CgmTimeRequestTxTimeAndSessionSignature);
        // The guard is reset with this request's expected write-ack and indicate steps before the
        // write goes out.
        m_controlPointGuard.reset(ConnectStep.CgmTimeRequestTxTimeAndSessionSignatureWriteAck,ConnectStep.CgmTimeRequestTxTimeAndSessionSignatureIndicate);
        adapter.writeCharacteristic(Handle.CgmControlPoint, tx_time_and_sig_request);
    }
}
