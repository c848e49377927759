/*
 * Copies every GKBloodPressure field from one object to another by assignment, the shared record
 * fields first and then the three int readings.
 */
package com.garvelin.data.gkmodels.biometricdata;

import net.belnozo.easycopy.Copier;

public class GKBloodPressure_EasyCopyCopier implements Copier<com.garvelin.data.gkmodels.biometricdata.GKBloodPressure> {

    @Override
    public void copy(com.garvelin.data.gkmodels.biometricdata.GKBloodPressure from, com.garvelin.data.gkmodels.biometricdata.GKBloodPressure to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        // Assigns the Date reference, so both objects afterwards share one mutable Date.
        to.timestampGMT = from.timestampGMT;
        to.manual = from.manual;
        to.source = from.source;
        to.systolic = from.systolic;
        to.diastolic = from.diastolic;
        to.heartRate = from.heartRate;
    }

}
