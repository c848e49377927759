/*
 * Configures a BLE meter that dumps its readings and reads time from its own date-time
 * characteristic UUID. It declares no extra services or characteristics, since both getters return
 * null. getMeterUnits sets the units without any exchange with the meter, and createSerial builds
 * the serial from fixed-length prefixes of the model and serial numbers.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothMeterCommunication;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AscensiaContourOneMeter extends BleMeter {
    public static final String DEVICE_NAME = "Contour";

    public AscensiaContourOneMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
		super(syncHandler, syncDeviceType);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.DUMP;
    }

    @Override
    public List<UUID> getMeterSpecificServicesUuids() {
        return null;
    }

    @Override
    public Map<UUID, List<UUID>> getMeterSpecificCharacteristicsUUids() {
        return null;
    }

    @Override
    public UUID getDateTimeCharacteristicUuid() {
        return StandardBluetoothMeterCommunication.UUID_DATE_TIME_CHARACTERISTIC_ASCENCIA;
    }

    @Override
	protected void getMeterUnits() {
        // Units are set to mg/dL without being queried, and startContinuaSync runs only when a
        // sync manager is present.
        setUnits(BloodGlucoseUnits.MGDL);
        if(getSyncManager() != null) {
            getSyncManager().startContinuaSync();
        }
	}

	@Override
	protected String createSerial(String serialNumber) {
		// Needs a serial of at least 7 characters and, when present, a model number of at least 5,
		// or substring throws StringIndexOutOfBoundsException; e.g. model "ABCDEFG" and serial
		// "1234567890" give "ABCDE1234567".
		serialNumber = serialNumber.substring(0, 7);
        if(mModelNumber != null) {
            serialNumber = mModelNumber.substring(0, 5) + serialNumber;
        }
		return serialNumber;
	}

}
