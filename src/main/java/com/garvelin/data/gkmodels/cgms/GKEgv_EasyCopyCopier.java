/*
 * Copies the inherited fields and then the reading fields from source to target by plain
 * assignment. Mutable objects such as the Date values and the logger end up shared between the two
 * objects, not duplicated.
 */
package com.garvelin.data.gkmodels.cgms;

import net.belnozo.easycopy.Copier;

public class GKEgv_EasyCopyCopier implements Copier<GKEgv> {
    @Override public void copy(GKEgv source, GKEgv target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.systemTime = source.systemTime;
        target.displayTime = source.displayTime;
        target.cgmGuid = source.cgmGuid;
        target.glucoseValue = source.glucoseValue;
        target.trendArrow = source.trendArrow;
        target.calculated = source.calculated;
        target.pumpGuid = source.pumpGuid;
        target.cgmType = source.cgmType;
    }
}
