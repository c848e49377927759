/*
 * Copies each field of one GKSuspendBasal onto another, including the inherited fields, type and
 * both rates. Object fields are assigned by reference, so both objects share the same
 * pumpTimestamp Date and logger afterwards, and a mutation through one shows in the other.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKSuspendBasal_EasyCopyCopier implements Copier<GKSuspendBasal> {
    @Override
    public void copy(GKSuspendBasal original, GKSuspendBasal target) {
        target.guid = original.guid;
        target.updatedAt = original.updatedAt;
        target.softDeleted = original.softDeleted;
        target.updatedByClient = original.updatedByClient;
        target.syncTimestamp = original.syncTimestamp;
        target.logger = original.logger;
        target.pumpTimestamp = original.pumpTimestamp;
        target.pumpGuid = original.pumpGuid;
        target.startTime = original.startTime;
        target.duration = original.duration;
        target.type = original.type;
        target.rateAtStart = original.rateAtStart;
        target.rateAtResume = original.rateAtResume;
    }
}
