/*
 * Adapts BleMeter to one meter family. It reads time through the standard date-time
 * characteristic, always reports mg/dL, uses the DUMP sync type and uses the origin id as the
 * serial.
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

public class NiproBleMeter extends BleMeter {

    /**
     * Two device-name strings, one for each revision named in the constant.
     */
    public static final String DEVICE_NAME_REV_40 = "NiproBGM";
    public static final String DEVICE_NAME_REV_41 = "TRUEAIR";

    @Override
    public UUID getDateTimeCharacteristicUuid() {
        return StandardBluetoothMeterCommunication.UUID_DATE_TIME_CHARACTERISTIC;
    }

    public NiproBleMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, syncDeviceType);
    }

    @Override
    protected void getMeterUnits() {
        // Units are set before the manager check, so they hold even when no sync manager exists.
        // Sync starts only if a manager is present.
        setUnits(BloodGlucoseUnits.MGDL);
        if (getSyncManager() != null) {
            getSyncManager().startContinuaSync();
        }
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.DUMP;
    }

    @Override
    protected String createSerial(String originUniqueId) {
        // Returns the origin id unchanged, so the serial and the origin id are identical.
        return originUniqueId;
    }

    @Override
    public Map<UUID, List<UUID>> getMeterSpecificCharacteristicsUUids() {
        // Returns null, not an empty collection, for both meter-specific UUID lookups.
        return null;
    }

    @Override
    public List<UUID> getMeterSpecificServicesUuids() {
        return null;
    }
}
