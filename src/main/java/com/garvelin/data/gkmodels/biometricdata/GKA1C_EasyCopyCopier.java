/*
 * Copies every field of one GKA1C into another by plain assignment, so the target ends up holding
 * the source's references rather than duplicates.
 */
package com.garvelin.data.gkmodels.biometricdata;

import net.belnozo.easycopy.Copier;

public class GKA1C_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.biometricdata.GKA1C> {

    @Override
    public void copy(com.garvelin.data.gkmodels.biometricdata.GKA1C from, com.garvelin.data.gkmodels.biometricdata.GKA1C to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        // Assigns the Date reference, so changing it through either object shows in both.
        to.timestampGMT = from.timestampGMT;
        to.manual = from.manual;
        to.source = from.source;
        to.value = from.value;
    }

}
