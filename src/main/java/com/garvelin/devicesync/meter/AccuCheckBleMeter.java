/*
 * Adds to the base BLE meter a short exchange over one RPC control-point characteristic that reads
 * the meter's display units before the main sync starts. getMeterUnits opens it with an
 * authentication request, then onBytesReceived advances mRequestMeterUnitsStatus through a signed
 * challenge and a unit request, and parseMeterDisplayUnits either starts the sync or reports an
 * error. Bytes from any other characteristic go to the base class. A power-down path shares the
 * same command helpers and is guarded by a 5-second Timer that calls complete() if no reply
 * arrives. When the main sync finishes, continuaSyncCompleted calls complete() through powerDown.
 */
package com.garvelin.devicesync.meter;

import android.bluetooth.BluetoothGattCharacteristic;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothMeterCommunication;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AccuCheckBleMeter extends BleMeter {
    public static final String CONNECT_DEVICES_NAME = "Accu-Chek";
    public static final String GUIDE_DEVICE_NAME = "meter+";
    public static final int ACCU_CHECK_SERIAL_LENGTH = 11;

    private static final UUID UUID_RPC_SERVICE = UUID.fromString("00000000-0000-1000-1000-000000000000");
    private static final UUID UUID_RPC_COMMAND_CONTROL_POINT_CHARACTERISTICS = UUID.fromString("00000000-0000-1000-1000-000000000001");
    /**
     * Null whenever no power-down exchange is running; when set, it routes control-point replies
     * into the power-down branch of onBytesReceived and makes the command helpers schedule the
     * fail timer.
     */
    private PowerDownStatus mPowerDownStatus = null;
    /**
     * Names the last command sent in the unit exchange; getMeterUnits sets it, and it must be set
     * before control-point bytes arrive while mPowerDownStatus is null, since a switch on null
     * throws NullPointerException.
     */
    private RequestMeterUnitsStatus mRequestMeterUnitsStatus;
    /**
     * Created together with the task by schedulePowerDownFailTimer and cleared together with it by
     * cancelPowerDownFailTimer.
     */
    private Timer mPowerDownFailTimer;
    private PowerDownTimerFailTask mPowerDownTimerFailTask;
    private static final long[] CRC_TABLE = {0x8408, 0x4204, 0x2102, 0x1081, 0x8c48, 0x4624, 0x2312, 0x1189};

    public AccuCheckBleMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
		super(syncHandler, syncDeviceType);
	}

    private enum PowerDownStatus {
        NEEDS_AUTH,
        AUTH_CHALLENGE,
        POWERING_DOWN
    }

    /**
     * Each value names the command whose reply is awaited: NEEDS_AUTH after the authentication
     * request, AUTH_CHALLENGE after the signed challenge, REQUEST_METER_UNITS after the unit
     * request.
     */
    private enum RequestMeterUnitsStatus {
        NEEDS_AUTH,
        AUTH_CHALLENGE,
        REQUEST_METER_UNITS
    }

	@Override
	protected String createSerial(String serialNumber) {
        // Short serials get the model number prefixed, e.g. model "M" and the 10-character serial
        // "0123456789" give "M0123456789"; an 11-character serial comes back unchanged.
        if(mModelNumber != null && serialNumber.length() < ACCU_CHECK_SERIAL_LENGTH) {
            return mModelNumber + serialNumber;
        } else {
            return serialNumber;
        }
	}

    @Override
    public SyncType getSyncType() {
        return SyncType.DUMP;
    }

    @Override
    public List<UUID> getMeterSpecificServicesUuids() {
        return Collections.singletonList(UUID_RPC_SERVICE);
    }

    @Override
    public Map<UUID, List<UUID>> getMeterSpecificCharacteristicsUUids() {
        Map<UUID, List<UUID>> servicesAndCharacteristicsMap = new HashMap<>();
        // One RPC service that exposes only the command control point.
        servicesAndCharacteristicsMap.put(UUID_RPC_SERVICE, Collections.singletonList(UUID_RPC_COMMAND_CONTROL_POINT_CHARACTERISTICS));
        return servicesAndCharacteristicsMap;
    }

    /**
     * Ending the main sync completes the meter session through powerDown.
     */
    @Override
    protected void continuaSyncCompleted() {
        powerDown();
    }

    @Override
    public UUID getDateTimeCharacteristicUuid() {
        return StandardBluetoothMeterCommunication.UUID_DATE_TIME_CHARACTERISTIC;
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        // Only replies on the RPC control point drive the exchanges here; every other
        // characteristic is handled by the base class.
        if (mCurrentCharacteristic.getUuid().equals(UUID_RPC_COMMAND_CONTROL_POINT_CHARACTERISTICS)) {
            // Each case advances the state before sending the next command, so the following reply
            // is matched to that command.
            if (mPowerDownStatus != null) {
                switch (mPowerDownStatus) {
                    case NEEDS_AUTH:
                        mPowerDownStatus = PowerDownStatus.AUTH_CHALLENGE;
                        authenticationSignedChallenge();
                        break;
                    case AUTH_CHALLENGE:
                        mPowerDownStatus = PowerDownStatus.POWERING_DOWN;
                        requestMeterUnits();
                        break;
                    case POWERING_DOWN:
                        cancelPowerDownFailTimer();
                        powerDown();
                        break;
                }
            } else {
                switch (mRequestMeterUnitsStatus) {
                    case NEEDS_AUTH:
                        mRequestMeterUnitsStatus = RequestMeterUnitsStatus.AUTH_CHALLENGE;
                        authenticationSignedChallenge();
                        break;
                    case AUTH_CHALLENGE:
                        mRequestMeterUnitsStatus = RequestMeterUnitsStatus.REQUEST_METER_UNITS;
                        requestMeterUnits();
                        break;
                    case REQUEST_METER_UNITS:
                        parseMeterDisplayUnits(bytes);
                        break;
                }
            }
        } else {
            super.onBytesReceived(bytes);
        }
    }

    /**
     * Cancels and nulls both timer fields; calling it again, or with nothing scheduled, does
     * nothing.
     */
    private void cancelPowerDownFailTimer() {
        if (mPowerDownTimerFailTask != null) {
            mPowerDownTimerFailTask.cancel();
            mPowerDownTimerFailTask = null;
        }
        if (mPowerDownFailTimer != null) {
            mPowerDownFailTimer.cancel();
            mPowerDownFailTimer = null;
        }
    }

    /**
     * Ends the session through complete() and returns true unconditionally.
     */
    private boolean powerDown() {
        complete();
        return true;
    }

    private void authenticationSignedChallenge() {
        byte[] command = {0x01, 0x01, -0x7D, 0x02, 0x00, 0x01, 0x00, 0x04, 0x00, 0x11, 0x00, 0x00, -0x44, 0x6E};
        // The fail timer guards only the power-down exchange; the unit exchange sends this command
        // without one.
        if (mPowerDownStatus != null) {
            schedulePowerDownFailTimer();
        }
        logger.v("Auth challenge: " + SignalUtility.byteArrayToString(command));
        getSyncHandler().outputDirect(command, getPowerDownCharacteristics());
    }

    private void parseMeterDisplayUnits(byte[] bytes) {
        // The unit code sits in the fourth- and third-to-last bytes of the reply, so the reply
        // needs at least four bytes; intFromTwoBytes combines them into the value matched below.
        int intFromBytes = intFromTwoBytes(bytes[bytes.length - 4], bytes[bytes.length - 3]);
        BloodGlucoseUnits units = BloodGlucoseUnits.NOT_SET;
        switch (intFromBytes) {
            case 21000:
                units = BloodGlucoseUnits.MGDL;
                break;
            case 29202:
                units = BloodGlucoseUnits.MMOL;
                break;
            // Unknown codes are reported once and do not reach checkUnits below.
            default:
                logger.e("Cannot parse meter units: " + intFromBytes);
                error(SyncDeviceError.PARSE);
                return;
        }
        // Units rejected by checkUnits abort with INCOMPATIBLE_UNITS; accepted ones start the main
        // sync.
        if (checkUnits(units)) {
            logger.i("Got meter display units: " + units);
            getSyncManager().startContinuaSync();
        } else {
            logger.e("Incompatible units: " + units);
            error(SyncDeviceError.INCOMPATIBLE_UNITS);
        }
    }

    private void requestAuthentication() {
        byte[] command = {0x01, 0x01, -0x7D, 0x01, 0x00, 0x01, 0x00, 0x06, 0x00, 0x03, 0x00, 0x02, 0x00, 0x02, 0x7D, -0x38};
        logger.v("Request auth: " + SignalUtility.byteArrayToString(command));

        // The authentication request goes through the sync manager, using the method that matches
        // the running exchange, while the later commands are written straight to the control point
        // with outputDirect.
        if (mPowerDownStatus != null) {
            schedulePowerDownFailTimer();
            getSyncManager().powerDown(getPowerDownCharacteristics(), command);
        } else {
            getSyncManager().requestMeterUnits(getPowerDownCharacteristics(), command);
        }
    }

    // The last meter-specific characteristic is the RPC command control point
    private BluetoothGattCharacteristic getPowerDownCharacteristics() {
        List<BluetoothGattCharacteristic> meterSpecificCharacteristics = getDeviceCommunication().getMeterSpecificCharacteristics();
        // Throws IndexOutOfBoundsException when the list is empty.
        return meterSpecificCharacteristics.get(meterSpecificCharacteristics.size() - 1);
    }

    private void requestMeterUnits() {
        byte[] command = {0x01, 0x01, 0x53, 0x33, 0x00, 0x01, 0x00, 0x06, 0x00, 0x01, 0x00, 0x02, 0x00, 0x00, -0x64, -0x39};
        logger.v("Request meter units: " + SignalUtility.byteArrayToString(command));
        getSyncHandler().outputDirect(command, getPowerDownCharacteristics());
    }

    private void schedulePowerDownFailTimer() {
        // Any earlier timer is cancelled first, so at most one fail task is pending at a time.
        cancelPowerDownFailTimer();
        mPowerDownTimerFailTask = new PowerDownTimerFailTask();
        mPowerDownFailTimer = new Timer();
        // If nothing cancels it within 5000 ms, the task completes the session anyway.
        mPowerDownFailTimer.schedule(mPowerDownTimerFailTask, 5000L);
    }

    private class PowerDownTimerFailTask extends TimerTask {
        @Override
        public void run() {
            logger.i("Power down timer triggered!");
            AccuCheckBleMeter.this.cancelPowerDownFailTimer();
            AccuCheckBleMeter.this.complete();
        }
    }

    @Override
    protected void getMeterUnits() {
        // Starting state for the unit exchange; the first control-point reply moves it to
        // AUTH_CHALLENGE.
        mRequestMeterUnitsStatus = RequestMeterUnitsStatus.NEEDS_AUTH;
        requestAuthentication();
    }
}
