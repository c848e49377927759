/*
 * Copies each GKSyncEvent field onto a target by plain assignment, base fields first and then the
 * sync-specific ones.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKSyncEvent_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.GKSyncEvent> {

  public void copy(com.garvelin.data.gkmodels.GKSyncEvent source, com.garvelin.data.gkmodels.GKSyncEvent target) {
    target.guid = source.guid;
    target.updatedAt = source.updatedAt;
    target.softDeleted = source.softDeleted;
    target.updatedByClient = source.updatedByClient;
    target.syncTimestamp = source.syncTimestamp;
    target.logger = source.logger;
    target.source = source.source;
    target.sourceType = source.sourceType;
    // The JSON text is copied as the same String, not re-parsed.
    target.deviceInformation = source.deviceInformation;
    target.authCode = source.authCode;
  }
}
