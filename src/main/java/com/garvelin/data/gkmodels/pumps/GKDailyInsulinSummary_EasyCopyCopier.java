/*
 * Copies the record fields and the three daily insulin totals from one GKDailyInsulinSummary into
 * another by assignment, so logger and the pumpTimestamp Date are shared with the source.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKDailyInsulinSummary_EasyCopyCopier implements Copier<GKDailyInsulinSummary> {

    @Override
    public void copy(GKDailyInsulinSummary src, GKDailyInsulinSummary dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.pumpTimestamp = src.pumpTimestamp;
        dest.pumpGuid = src.pumpGuid;
        dest.totalInsulin = src.totalInsulin;
        dest.totalBasal = src.totalBasal;
        dest.totalBolus = src.totalBolus;
    }
}
