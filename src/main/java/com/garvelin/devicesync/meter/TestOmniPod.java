/*
 * Reuses the InsuletOmniPod behaviour unchanged for test pod device types and supplies a fixed
 * serial number per type.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public class TestOmniPod extends InsuletOmniPod {
    public TestOmniPod(SyncHandler syncHandler, SyncDeviceType deviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, deviceType);
    }

    /**
     * TEST_OMNIPOD_MGDL gets its own serial; every other type falls back to the second one.
     */
    public static String getSerialNumber(SyncDeviceType deviceType) {
        if (deviceType == SyncDeviceType.TEST_OMNIPOD_MGDL) {
            return "120064198";
        } else {
            return "130152113";
        }
    }
}
