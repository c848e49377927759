/*
 * Copies each listed field of one GKTemporaryBasal into another by plain assignment, so reference
 * fields such as guid, logger and the Date in pumpTimestamp end up shared by source and target
 * rather than duplicated.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKTemporaryBasal_EasyCopyCopier implements Copier<GKTemporaryBasal> {
  public void copy(GKTemporaryBasal s, GKTemporaryBasal t) {
    t.guid = s.guid;
    t.updatedAt = s.updatedAt;
    t.softDeleted = s.softDeleted;
    t.updatedByClient = s.updatedByClient;
    t.syncTimestamp = s.syncTimestamp;
    t.logger = s.logger;
    t.pumpTimestamp = s.pumpTimestamp;
    t.pumpGuid = s.pumpGuid;
    t.startTime = s.startTime;
    t.duration = s.duration;
    t.percentage = s.percentage;
    t.rate = s.rate;
    t.scheduledRate = s.scheduledRate;
    t.scheduledStartTime = s.scheduledStartTime;
  }
}
