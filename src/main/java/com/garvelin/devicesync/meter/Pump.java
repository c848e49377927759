/*
 * Base for pump sync devices: it reports reading progress to the sync handler and, on completion,
 * passes the handler the parameters built by the subclass.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.PumpSyncParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public abstract class Pump extends SyncDevice {
    Pump(SyncHandler syncHandler,
         int timeout,
         SyncDeviceType deviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, timeout, deviceType);
    }


    @Override
    void progressChanged(int currentSteps, int totalSteps){
        // A negative step count is raised to 0 unless it equals the total.
        if(currentSteps != totalSteps){
            currentSteps = Math.max(0, currentSteps);
        }
        syncHandler.onProgressChanged(R.string.reading, currentSteps, totalSteps);
    }

    @Override
    protected void syncComplete() {
        // Subclasses supply the result through getPumpSyncParameters.
        PumpSyncParameters syncParameters = getPumpSyncParameters();
        syncHandler.onComplete(syncParameters);
    }

    protected abstract PumpSyncParameters getPumpSyncParameters();
}
