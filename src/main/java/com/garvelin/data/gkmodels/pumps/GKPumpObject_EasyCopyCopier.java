/*
 * Copies every base pump-object field onto another instance by plain assignment. pumpTimestamp and
 * logger are shared by reference, not duplicated.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpObject_EasyCopyCopier implements Copier<GKPumpObject> {
    @Override public void copy(GKPumpObject from, GKPumpObject to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        to.pumpTimestamp = from.pumpTimestamp;
        to.pumpGuid = from.pumpGuid;
    }
}
