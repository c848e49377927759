/*
 * Publicly constructible Insulet device; it passes its arguments to the package-private
 * InsuletDevice constructor and leaves progressChanged empty, so this hook reports no progress.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

public class InsuletOmniPod extends InsuletDevice {
    public InsuletOmniPod(SyncHandler syncHandler, SyncDeviceType syncDeviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, syncDeviceType);
    }

    @Override
    // other metersyncs will update the progress bar, not Insulet though.
    void progressChanged(int progress, int max) {
    }
}
