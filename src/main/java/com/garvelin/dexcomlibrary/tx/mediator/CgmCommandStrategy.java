/*
 * Runs the queued CGM commands (start sensor, stop sensor, calibrate) one at a time over the CGM
 * control point. If any of them was a start or stop, it then sends a final transmitter time and
 * session signature request. Each request arms a ControlPointGuard with that request's write-ack
 * and indicate steps and then writes to the control point. Write results and indications go to the
 * guard, and a ControlPointProcessor dispatches indications by response opcode to the matching
 * process method. That method checks the response against the command at m_commandIndex, stores
 * results in ConnectData, advances the index and sends the next request; an unrecoverable
 * transmitter status disconnects instead.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CalibrationResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StartSessionResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StopSessionResponse;
import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.CgmCommand.CommandType;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.model.enums.MeterEntryType;
import com.garvelin.dexcomlibrary.model.enums.SessionLogType;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.mediator.profile.MeterEntryTypeConverter;
import com.garvelin.dexcomlibrary.tx.mediator.profile.SessionLogTypeConverter;
import com.garvelin.dexcomlibrary.tx.profile.CalibrateResponse;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.StartSensorSessionResponse;
import com.garvelin.dexcomlibrary.tx.profile.StopSensorSessionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TxTimeAndSessionSignatureResponse;

import java.util.List;

final class CgmCommandStrategy extends ConnectStrategy {

    /**
     * Shared connection state: the command list, connect step, sync time, status codes, session
     * signature and command responses are all read and written through it.
     */
    private final ConnectData   m_data;
    /**
     * Bound to the CGM control point handle and reset before every write with the write-ack and
     * indicate steps of that request.
     */
    private final ControlPointGuard m_controlPointGuard;

    /**
     * Index into m_data's command list of the request in flight; it only advances after a matching
     * response, so after a disconnect it still points at the failing command.
     */
    private int m_commandIndex = 0;
    /**
     * Time pair built when the last start, stop or calibrate request was made, and passed into
     * that command's response object; the time/signature request does not change it.
     */
    private TransmitterSyncTime m_requestTime = null;

    public CgmCommandStrategy(ConnectData data) {
        m_data = data;
        m_controlPointGuard = new ControlPointGuard(Handle.CgmControlPoint,
                                data, new ControlPointProcessor());
    }

    // Private methods
    private CgmCommand checkMatchingCommandResponse(CommandType responseCommandType)
    {
        // Rejects an indication whose type differs from the command at m_commandIndex, so a
        // response is never recorded against the wrong command; List.get throws once the index has
        // reached the list size.
        CgmCommand command = getCommand(m_commandIndex);
        if ( responseCommandType != command.getCommandType() ) {
            throw new IllegalArgumentException("Unexpected command response: " +
                    "actual=" + responseCommandType + " expected=" + command.getCommandType());
        }

        return command;
    }

    /**
     * Receives the start-session status byte widened to int, so negative byte values fall to
     * manual; e.g. 5 gives automatic, 0 gives manual.
     */
    private CalibrationType getCalType(int applicationStatusCode)
    {
        CalibrationType calType;
        // Status codes 5 and 6 denote an automatically calibrated session
        switch (applicationStatusCode) {
            case 6:
            case 5:
                calType = CalibrationType.AutomaticCalibration;
                break;
            default:
                calType = CalibrationType.ManualCalibration;
                break;
        }
        return calType;
    }

    private CgmCommand getCommand(int commandIndex) {
        List<CgmCommand> commands = m_data.getCgmCommands();
        return commands.get(commandIndex);
    }

    /**
     * Decides whether the closing time/signature request is needed; an empty list gives false.
     */
    private boolean isStartOrStopRequested(List<CgmCommand> commands) {
        for (CgmCommand c : commands) {
            if ( c.getCommandType() == CommandType.StopSensor ||
                    c.getCommandType() == CommandType.StartSensor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each static dispatch helper forwards to a private process method of the given instance;
     * ControlPointProcessor calls them with the enclosing strategy.
     */
    static void dispatchCalibrationResponse(
            CgmCommandStrategy instance, BleAdapter ble, byte[] value) {
        instance.processCalibrationResponse(ble, value);
    }

    static void dispatchStartSensorSessionResponse(
            CgmCommandStrategy instance, BleAdapter ble, byte[] value) {
        instance.processStartSensorSessionResponse(ble, value);
    }

    static void dispatchStopSensorSessionResponse(
            CgmCommandStrategy instance, BleAdapter ble, byte[] value) {
        instance.processStopSensorSessionResponse(ble, value);
    }

    static void dispatchTxTimeAndSessionSignatureResponse(
            CgmCommandStrategy instance, BleAdapter ble, byte[] value) {
        instance.processTxTimeAndSessionSignatureResponse(ble, value);
    }

    // Private method requests
    private void performCommandRequest(BleAdapter ble) {
        // Once the index passes the end, the run is finished: for [Calibrate, StartSensor], index
        // 2 >= size 2 and a start is present, so the time/signature request goes out; for
        // [Calibrate] alone, the step becomes CgmCommandEnd at once and isComplete turns true.
        List<CgmCommand> commands = m_data.getCgmCommands();
        if (m_commandIndex >= commands.size()) {
            if (isStartOrStopRequested(commands)) {
                performTxTimeAndSessionSignatureRequest(ble);
            } else {
                m_data.setConnectStep(ConnectStep.CgmCommandEnd);
            }

            return;
        }

        CgmCommand command = getCommand(m_commandIndex);
        // Only the three handled types are accepted; any other type throws instead of being
        // skipped.
        switch (command.getCommandType()) {
            case StartSensor:
                performStartSessionRequest(ble, command);
                break;
            case StopSensor:
                performStopSessionRequest(ble, command);
                break;
            case Calibrate:
                performCalibrateRequest(ble, command);
                break;
            default:
                throw new IllegalArgumentException("Invalid command type:" + command);
        }
    }

    private void performTxTimeAndSessionSignatureRequest(BleAdapter ble) {
        byte[] request = CgmControlPoint.createTxTimeAndSessionSignatureRequest();
        // The step and guard are set before the write so that the write callback and the
        // indication find the guard armed for this request.
        m_data.setConnectStep(ConnectStep.CgmCommandRequestTxTimeAndSessionSignature);
        m_controlPointGuard.reset(
                ConnectStep.CgmCommandRequestTxTimeAndSessionSignatureWriteAck,
                ConnectStep.CgmCommandRequestTxTimeAndSessionSignatureIndicate);
        ble.writeCharacteristic(Handle.CgmControlPoint, request);
    }

    private void performStartSessionRequest(BleAdapter ble, CgmCommand command) {
        // Converts the command's timestamp through the stored sync time; the start request carries
        // both transmitter and system seconds plus the sensor code.
        m_requestTime = TransmitterSyncTime.create(m_data.getTransmitterSyncTime(), command.getTimestamp());

        byte [] request = CgmControlPoint.createStartSensorSessionRequest(
                m_requestTime.getTransmitterTime().getTimeInSeconds(),
                m_requestTime.getSystemTime().getTimeInSeconds(),
                m_data.getSensorCode().getSensorCode());
        m_data.setConnectStep(ConnectStep.CgmCommandRequestStartSession);
        m_controlPointGuard.reset(
                ConnectStep.CgmCommandRequestStartSessionWriteAck,
                ConnectStep.CgmCommandRequestStartSessionIndicate);
        ble.writeCharacteristic(Handle.CgmControlPoint, request);
    }

    private void performCalibrateRequest(BleAdapter ble, CgmCommand command) {
        m_requestTime = TransmitterSyncTime.create(m_data.getTransmitterSyncTime(), command.getTimestamp());

        // Calibration sends only the transmitter-time seconds and the command's BG value.
        byte [] request = CgmControlPoint.createCalibrationRequest(
                m_requestTime.getTransmitterTime().getTimeInSeconds(),
                command.getBg());
        m_data.setConnectStep(ConnectStep.CgmCommandRequestCalibrate);
        m_controlPointGuard.reset(
                ConnectStep.CgmCommandRequestCalibrateWriteAck,
                ConnectStep.CgmCommandRequestCalibrateIndicate);
        ble.writeCharacteristic(Handle.CgmControlPoint, request);
    }

    private void performStopSessionRequest(BleAdapter ble, CgmCommand command) {
        m_requestTime = TransmitterSyncTime.create(m_data.getTransmitterSyncTime(), command.getTimestamp());

        // A stop request carries only the transmitter-time seconds.
        byte [] request = CgmControlPoint.createStopSensorSessionRequest(
                m_requestTime.getTransmitterTime().getTimeInSeconds());
        m_data.setConnectStep(ConnectStep.CgmCommandRequestStopSession);
        m_controlPointGuard.reset(
                ConnectStep.CgmCommandRequestStopSessionWriteAck,
                ConnectStep.CgmCommandRequestStopSessionIndicate);
        ble.writeCharacteristic(Handle.CgmControlPoint, request);
    }


    // Private method responses
    private void processCalibrationResponse(BleAdapter ble, byte[] value) {
        CgmCommand command = checkMatchingCommandResponse(CommandType.Calibrate);

        CalibrateResponse response = new CalibrateResponse(value);
        // The status is stored before the error check, so ConnectData keeps it even when the link
        // is dropped.
        m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

        if ( CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()) ) {
            // Disconnects without advancing the index or reaching CgmCommandEnd, so the strategy
            // never reports complete.
            ble.disconnect();
            return;
        }

        MeterEntryType mappedApplicationStatusCode =
                MeterEntryTypeConverter.getMeterEntryType(response.getApplicationStatusCode());

        CalibrationResponse commandResponse =
                CalibrationResponse.createComplete(
                        command, m_requestTime, mappedApplicationStatusCode, value);

        m_data.setConnectStep(ConnectStep.CgmCommandResponseCalibrate);
        m_data.setCommandResponse(commandResponse);
        // The index advances before the next request is built, so each indication drives exactly
        // one step of the command list.
        m_commandIndex += 1;
        performCommandRequest(ble);
    }

    private void processStartSensorSessionResponse(BleAdapter ble, byte[] value) {

        CgmCommand command = checkMatchingCommandResponse(CommandType.StartSensor);

        StartSensorSessionResponse response = new StartSensorSessionResponse(value);
        m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

        if ( CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()) ) {
            ble.disconnect();
            return;
        }

        // Narrows to the low 8 bits as a signed byte: 0x85 (133) becomes -123, which getCalType
        // treats as manual.
        byte applicationStatusCode =
                (byte)(response.getApplicationStatusCode() & 0xff);
        SessionLogType mappedApplicationStatusCode=
                SessionLogTypeConverter.getStartSessionLogType(applicationStatusCode);
        StartSessionResponse commandResponse =
                StartSessionResponse.createComplete(
                        command, m_requestTime, mappedApplicationStatusCode, value, getCalType(applicationStatusCode));

        // Saved in ConnectData so that a later stop response, which reads m_data.getCalType(),
        // reports the same calibration type.
        m_data.setCalType(getCalType(applicationStatusCode));
        m_data.setSessionSignature(TransmitterTime.create(response.getSessionSignature()));
        m_data.setConnectStep(ConnectStep.CgmCommandResponseStartSession);
        m_data.setCommandResponse(commandResponse);
        m_commandIndex += 1;
        performCommandRequest(ble);
    }

    private void processStopSensorSessionResponse(BleAdapter ble, byte[] value) {

        // A stop response also refreshes the session signature and reports the sensor stop time
        // from the transmitter.
        CgmCommand command = checkMatchingCommandResponse(CommandType.StopSensor);

        StopSensorSessionResponse response = new StopSensorSessionResponse(value);
        m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());

        if ( CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()) ) {
            ble.disconnect();
            return;
        }

        SessionLogType mappedApplicationStatusCode =
                SessionLogTypeConverter.getStopSessionLogType(response.getApplicationStatusCode());

        StopSessionResponse commandResponse =
                StopSessionResponse.createComplete(
                        command, m_requestTime,
                        new TransmitterTime(response.getSensorStopTime()),
                        mappedApplicationStatusCode, value, m_data.getCalType());

        m_data.setSessionSignature(TransmitterTime.create(response.getSessionSignature()));
        m_data.setConnectStep(ConnectStep.CgmCommandResponseStopSession);
        m_data.setCommandResponse(commandResponse);
        m_commandIndex += 1;
        performCommandRequest(ble);
    }

    private void processTxTimeAndSessionSignatureResponse(BleAdapter ble, byte[] value) {
        // No command match or index change happens here, because this request is sent only after
        // every command is done; it closes the strategy.
        TxTimeAndSessionSignatureResponse response =
                new TxTimeAndSessionSignatureResponse(value);

        m_data.setTransmitterStatusCode(response.getTransmitterStatusCode());
        if ( CgmControlPoint.isUnrecoverableError(m_data.getTransmitterStatusCode()) ) {
            ble.disconnect();
            return;
        }

        m_data.setSessionSignature(TransmitterTime.create(response.getSessionSignature()));
        m_data.setConnectStep(ConnectStep.CgmCommandResponseTxTimeAndSessionSignature);

        // Only identify whole interaction complete when all pieces have been done;
        m_data.setConnectStep(ConnectStep.CgmCommandEnd);
    }


    // Base overrides
    @Override
    public boolean isComplete() { return m_data.getConnectStep() == ConnectStep.CgmCommandEnd; }

    @Override
    public void onCharacteristicChanged(BleAdapter ble, Handle handle, byte [] value) {
        // The guard records the indication first; process then decides whether the request's
        // write-ack and indication both allow a dispatch.
        m_controlPointGuard.evIndication(handle, value);
        m_controlPointGuard.process(ble);
    }

    private class ControlPointProcessor implements ControlPointGuard.Processor {

        @Override
        public void process(BleAdapter ble, byte[] indication) {
            // Opcodes outside the switch are ignored, leaving the strategy waiting.
            byte opcode = CgmControlPoint.getResponseCode(indication);

            // Dispatch by control point response opcode
            switch (opcode) {
                case 37:
                    CgmCommandStrategy.dispatchTxTimeAndSessionSignatureResponse(
                            CgmCommandStrategy.this, ble, indication);
                    break;
                case 39:
                    CgmCommandStrategy.dispatchStartSensorSessionResponse(
                            CgmCommandStrategy.this, ble, indication);
                    break;
                case 41:
                    CgmCommandStrategy.dispatchStopSensorSessionResponse(
                            CgmCommandStrategy.this, ble, indication);
                    break;
                case 53:
                    CgmCommandStrategy.dispatchCalibrationResponse(
                            CgmCommandStrategy.this, ble, indication);
                    break;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BleAdapter ble, Handle handle,
                               byte[] value, int status) {

        // A failed write records its status in hex (e.g. 133 gives "0x85") and disconnects before
        // the guard sees the write.
        if (!ble.isSuccess(status)) {
            m_data.setFailure(
                "Characteristic write failure: 0x" + Integer.toHexString(status));
            ble.disconnect();
            return;
        }

        m_controlPointGuard.evWriteResponse(handle, value, status);
        m_controlPointGuard.process(ble);
    }

    @Override
    public void start(BleAdapter ble) {
        // With an empty command list, performCommandRequest moves straight to CgmCommandEnd.
        m_data.setConnectStep(ConnectStep.CgmCommandStart);
        performCommandRequest(ble);
    }
}
