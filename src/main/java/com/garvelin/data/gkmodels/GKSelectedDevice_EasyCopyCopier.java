/*
 * Copies each field of one GKSelectedDevice onto another by plain assignment. Reference fields
 * such as logger end up shared by source and target.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKSelectedDevice_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.GKSelectedDevice> {

  /**
   * Fields not assigned here keep the target's earlier values, and a null argument throws
   * NullPointerException.
   */
  public void copy(com.garvelin.data.gkmodels.GKSelectedDevice source, com.garvelin.data.gkmodels.GKSelectedDevice target) {
    target.guid = source.guid;
    target.updatedAt = source.updatedAt;
    target.softDeleted = source.softDeleted;
    target.updatedByClient = source.updatedByClient;
    target.syncTimestamp = source.syncTimestamp;
    target.logger = source.logger;
    target.referenceDeviceId = source.referenceDeviceId;
    target.serialNumber = source.serialNumber;
    target.connectionType = source.connectionType;
  }
}
