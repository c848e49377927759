/*
 * Runs one glucose query over the CGM control point. start writes either a predictive EGV request
 * or a plain EGV request, depending on the transmitter's extended info. The guard passes write
 * acknowledgements and indications to ControlPointProcessor, which dispatches each response by its
 * code. A good EGV or predictive EGV response leads to a calibration bounds request, and a good
 * calibration bounds response sets CgmQueryEnd, the step that isComplete checks. All progress is
 * kept in the shared ConnectData through setConnectStep, and any unrecoverable transmitter status
 * disconnects instead of moving on.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.tx.profile.CalBoundsResponse;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.PredictiveEgvResponse;

/**
 * Query strategy that queries EGV record, calibration bounds records
 */
final class CgmQueryStrategy extends ConnectStrategy {

    private final ControlPointGuard m_controlPointGuard;
    private final ConnectData m_data;

    public CgmQueryStrategy(ConnectData data) {
        m_data = data;
        m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint, data, new ControlPointProcessor());
    }

    /**
     * Any response code not handled in the switch is ignored, so the connect step stays where it
     * was.
     */
    private class ControlPointProcessor implements ControlPointGuard.Processor {
        @Override
        public void process(BleAdapter adapter, byte[] pkt) {
            byte responseCode = CgmControlPoint.getResponseCode(pkt);
            switch (responseCode) {
                // EGV response
                case 49:
                    processEgvResponse(adapter, pkt);
                    break;
                // calibration bounds response
                case 51:
                    processCalBoundsResponse(adapter, pkt);
                    break;
                // predictive EGV response
                case 79:
                    processPredictiveEgvResponse(adapter, pkt);
                    break;
            }
        }
    }

    private void calBoundRequest(BleAdapter adapter) {
        byte[] cal_request = CgmControlPoint.createCalBoundsRequest();
        m_data.setConnectStep(ConnectStep.CgmQueryRequestCalBounds);
        // The guard is reset with this request's write-ack and indicate steps before the write is
        // issued, so it is ready before any acknowledgement for the write can come back.
        m_controlPointGuard.reset(ConnectStep.CgmQueryRequestCalBoundsWriteAck,ConnectStep.CgmQueryRequestCalBoundsIndicate);
        adapter.writeCharacteristic(Handle.CgmControlPoint,cal_request);
    }

    private void processCalBoundsResponse(BleAdapter adapter, byte[] pkt){
        m_data.setConnectStep(ConnectStep.CgmQueryResponseCalBounds);
        CalBoundsResponse calBounds = new CalBoundsResponse(pkt);
        m_data.setCalBoundsResponse(calBounds);

        // The status code is saved in shared data before the check, so it stays available even
        // when the error path drops the connection.
        m_data.setTransmitterStatusCode(calBounds.getTransmitterStatusCode());
        if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode())) {
            adapter.disconnect();
        } else {
            m_data.setConnectStep(ConnectStep.CgmQueryEnd);
        }
    }

    private void processEgvResponse(BleAdapter adapter, byte[] pkt){
        m_data.setConnectStep(ConnectStep.CgmQueryResponseEgv);
        EgvResponse egv = new EgvResponse(pkt);
        DexLog.e("cgmquerytag", "Setting egv response, " + Integer.toString(egv.getEgv()));
        m_data.setEgvResponse(egv);

        m_data.setTransmitterStatusCode(egv.getTransmitterStatusCode());
        if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode())) {
            adapter.disconnect();
        } else {
            calBoundRequest(adapter);
        }
    }

    private void processPredictiveEgvResponse(BleAdapter adapter, byte[] pkt) {
        // Predictive responses record the same CgmQueryResponseEgv step as plain EGV responses but
        // are stored separately through setPredictiveEgvResponse.
        m_data.setConnectStep(ConnectStep.CgmQueryResponseEgv);
        PredictiveEgvResponse egv = new PredictiveEgvResponse(pkt);
        m_data.setPredictiveEgvResponse(egv);

        m_data.setTransmitterStatusCode(egv.getTransmitterStatusCode());
        if (CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode())) {
            adapter.disconnect();
        } else {
            calBoundRequest(adapter);
        }
    }

    @Override
    public boolean isComplete() {
        // This becomes true only after a calibration bounds response with a recoverable status,
        // because the disconnect paths leave the step at a response step.
        return (m_data.getConnectStep() == ConnectStep.CgmQueryEnd);
    }

    @Override
    public void onCharacteristicChanged(BleAdapter adapter, Handle handle, byte[] pkt) {
        // The guard records the indication first, and process then lets it run
        // ControlPointProcessor with this adapter.
        m_controlPointGuard.evIndication(handle,pkt);
        m_controlPointGuard.process(adapter);
    }

    @Override
    public void onCharacteristicWrite(BleAdapter adapter, Handle handle, byte[] pkt, int status) {
        // A failed write records the status in hex (status 133 gives "Characteristic write
        // failure: 0x85") and disconnects without passing the event to the guard.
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
        m_data.setConnectStep(ConnectStep.CgmQueryStart);
        // The predictive request is chosen only when the extended version info says the
        // transmitter supports it; otherwise the plain EGV request is sent.
        byte[] pkt = TransmitterVersionExtendedInfoUtil.isPredictiveEgvSupported(m_data)
                ? CgmControlPoint.createPredictiveEgvRequest() : CgmControlPoint.createEgvRequest();
        m_data.setConnectStep(ConnectStep.CgmQueryRequestEgv);
        m_controlPointGuard.reset(ConnectStep.CgmQueryRequestEgvWriteAck,ConnectStep.CgmQueryRequestEgvIndicate);
        adapter.writeCharacteristic(Handle.CgmControlPoint, pkt);
    }
}
