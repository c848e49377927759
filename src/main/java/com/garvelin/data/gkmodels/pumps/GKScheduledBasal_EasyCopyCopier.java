/*
 * Copies each field of one GKScheduledBasal onto another, covering the inherited fields as well as
 * segmentId and rate. Object fields such as logger, pumpTimestamp and the strings are assigned by
 * reference, so both objects share the same Date afterwards. A mutation through one therefore
 * shows in the other.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKScheduledBasal_EasyCopyCopier implements Copier<GKScheduledBasal> {
    @Override
    public void copy(GKScheduledBasal original, GKScheduledBasal target) {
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
        target.segmentId = original.segmentId;
        target.rate = original.rate;
    }
}
