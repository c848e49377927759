/*
 * Copies a GKPumpSettings field by field from o1 into o2, inherited fields first. basalSettings,
 * bolusSettings and pumpTimestamp are assigned by reference, so both objects afterwards share the
 * same array and objects.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpSettings_EasyCopyCopier implements Copier<GKPumpSettings> {
    @Override
    public void copy(GKPumpSettings o1, GKPumpSettings o2) {
        o2.guid = o1.guid;
        o2.updatedAt = o1.updatedAt;
        o2.softDeleted = o1.softDeleted;
        o2.updatedByClient = o1.updatedByClient;
        o2.syncTimestamp = o1.syncTimestamp;
        o2.logger = o1.logger;
        o2.pumpTimestamp = o1.pumpTimestamp;
        o2.pumpGuid = o1.pumpGuid;
        o2.activeInsulinTime = o1.activeInsulinTime;
        o2.quickBolusAmount = o1.quickBolusAmount;
        o2.basalSettings = o1.basalSettings;
        o2.bolusSettings = o1.bolusSettings;
    }
}
