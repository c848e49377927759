/*
 * Abstract base for client-side sync payloads. Subclasses say which device the data comes from,
 * whether they are empty and whether the device clock is off, and they extend the two data methods
 * below. The base adds GKUser to the synced classes and serves the sync event and hypo results.
 */
package com.garvelin.devicesync.metersync;

import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.devicesync.util.HypoDetectionUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class DeviceClientSyncParameters extends DeviceSyncParameters {

    public GKSyncEvent syncEvent;
    public Date syncTimestamp;
    public HypoDetectionUtility.HypoDetectionResult hypoDetectionResult;

    public abstract boolean isDeviceTimeIncorrect();

    public abstract boolean isEmpty();

    public abstract GKSyncDevice getDevice();

    public List<Class<? extends GKObject>> getSyncedClasses() {
        List<Class<? extends GKObject>> res = new LinkedList<Class<? extends GKObject>>();
        res.add(GKUser.class);

        return res;
    }

    @SuppressWarnings("rawtypes")
    public Collection<? extends GKObject> getDataForClass(Class c) {
        if (c.equals(GKSyncEvent.class)) {
            return Collections.singletonList(syncEvent);
        } else if(!c.equals(GKHypoEvent.class)){
            throw new IllegalStateException("Not all cases have been covered!");
        } else {
            return hypoDetectionResult == null ? null : hypoDetectionResult.modifiedHypos;
        }
    }

    public DeviceClientSyncParameters() {
        super();
    }
}
