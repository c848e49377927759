/*
 * Copies a GKPump field by field from o1 into o2. It first copies the sync and pump fields
 * inherited from GKPumpObject, then brand, model, serialNumber, the index and timestamp fields,
 * and the remaining flags. Each is a plain assignment, so reference-typed values end up shared
 * between the two objects rather than cloned. Any field later added to GKPump must be added here
 * to be copied.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPump_EasyCopyCopier implements Copier<GKPump> {
    @Override
    public void copy(GKPump o1, GKPump o2) {
        o2.guid = o1.guid;
        o2.updatedAt = o1.updatedAt;
        o2.softDeleted = o1.softDeleted;
        o2.updatedByClient = o1.updatedByClient;
        o2.syncTimestamp = o1.syncTimestamp;
        o2.logger = o1.logger;
        o2.pumpTimestamp = o1.pumpTimestamp;
        o2.pumpGuid = o1.pumpGuid;
        o2.brand = o1.brand;
        o2.model = o1.model;
        o2.serialNumber = o1.serialNumber;
        o2.nextIndex = o1.nextIndex;
        o2.lastHistoryIndex = o1.lastHistoryIndex;
        o2.lastGlucoseHistoryIndex = o1.lastGlucoseHistoryIndex;
        o2.lastAlarmIndex = o1.lastAlarmIndex;
        o2.lastHistoryTimestamp = o1.lastHistoryTimestamp;
        o2.lastAlarmTimestamp = o1.lastAlarmTimestamp;
        o2.clientDeviceOffset = o1.clientDeviceOffset;
        o2.lastSyncTimestamp = o1.lastSyncTimestamp;
        o2.referenceDeviceId = o1.referenceDeviceId;
        o2.activelyUploaded = o1.activelyUploaded;
        o2.hidden = o1.hidden;
    }
}
