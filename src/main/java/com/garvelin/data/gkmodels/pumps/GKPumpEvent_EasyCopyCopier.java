/*
 * Copies every pump event field, from guid through type, onto another event. pumpTimestamp and
 * logger are assigned by reference, so both events share the same objects.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpEvent_EasyCopyCopier implements Copier<GKPumpEvent> {
    @Override public void copy(GKPumpEvent from, GKPumpEvent to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        to.pumpTimestamp = from.pumpTimestamp;
        to.pumpGuid = from.pumpGuid;
        to.type = from.type;
    }
}
