/*
 * Copies each GKWeight field from a source object into a target by plain assignment, ending with
 * the int value.
 */
package com.garvelin.data.gkmodels.biometricdata;

import net.belnozo.easycopy.Copier;

public class GKWeight_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.biometricdata.GKWeight> {

    @Override
    public void copy(com.garvelin.data.gkmodels.biometricdata.GKWeight from, com.garvelin.data.gkmodels.biometricdata.GKWeight to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        // The logger and date references are shared afterwards, not duplicated.
        to.logger = from.logger;
        to.timestampGMT = from.timestampGMT;
        to.manual = from.manual;
        to.source = from.source;
        to.value = from.value;
    }

}
