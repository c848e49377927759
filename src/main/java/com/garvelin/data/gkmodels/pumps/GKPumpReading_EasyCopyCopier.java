/*
 * Copies a GKPumpReading field by field from o1 into o2, inherited GKPumpObject fields first.
 * References such as pumpTimestamp and logger end up shared between both objects, not cloned.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpReading_EasyCopyCopier implements Copier<GKPumpReading> {
    @Override
    public void copy(GKPumpReading o1, GKPumpReading o2) {
        o2.guid = o1.guid;
        o2.updatedAt = o1.updatedAt;
        o2.softDeleted = o1.softDeleted;
        o2.updatedByClient = o1.updatedByClient;
        o2.syncTimestamp = o1.syncTimestamp;
        o2.logger = o1.logger;
        o2.pumpTimestamp = o1.pumpTimestamp;
        o2.pumpGuid = o1.pumpGuid;
        o2.mealTag = o1.mealTag;
        o2.mealTagSource = o1.mealTagSource;
        o2.value = o1.value;
        o2.type = o1.type;
    }
}
