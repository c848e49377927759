/*
 * Copies the shared record fields (guid, timestamps, flags, logger, source) from one
 * GKBiometricData to another by assignment, so reference fields end up shared by both objects.
 */
package com.garvelin.data.gkmodels.biometricdata;

import net.belnozo.easycopy.Copier;

public class GKBiometricData_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.biometricdata.GKBiometricData> {

    @Override
    public void copy(com.garvelin.data.gkmodels.biometricdata.GKBiometricData from, com.garvelin.data.gkmodels.biometricdata.GKBiometricData to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        // The same Date object is then held by both.
        to.timestampGMT = from.timestampGMT;
        to.manual = from.manual;
        to.source = from.source;
    }

}
