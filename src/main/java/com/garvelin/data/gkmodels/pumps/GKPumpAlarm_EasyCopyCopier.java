/*
 * Copies every GKPumpAlarm field from source to target by direct assignment, so the target shares
 * any referenced objects with the source rather than getting copies of them.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpAlarm_EasyCopyCopier implements Copier<GKPumpAlarm> {

    @Override
    public void copy(GKPumpAlarm source, GKPumpAlarm target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.pumpTimestamp = source.pumpTimestamp;
        target.pumpGuid = source.pumpGuid;
        target.value = source.value;
    }
}
