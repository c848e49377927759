/*
 * Copies the shared record fields (guid, timestamps, flags, logger, pump link) and the bolus dose
 * and calculator fields of one GKBolus into another by plain assignment. Reference fields such as
 * logger and pumpTimestamp end up shared between src and dest, not duplicated.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKBolus_EasyCopyCopier implements Copier<GKBolus> {

    @Override
    public void copy(GKBolus src, GKBolus dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        // Same Logging instance in both objects, so changes through one are seen through the
        // other.
        dest.logger = src.logger;
        // The Date is mutable and shared; calling setTime on dest.pumpTimestamp also changes src.
        dest.pumpTimestamp = src.pumpTimestamp;
        dest.pumpGuid = src.pumpGuid;
        dest.insulinProgrammed = src.insulinProgrammed;
        dest.insulinDelivered = src.insulinDelivered;
        dest.bloodGlucoseInput = src.bloodGlucoseInput;
        dest.carbsInput = src.carbsInput;
        dest.insulinRecommendationForCorrection = src.insulinRecommendationForCorrection;
        dest.insulinRecommendationForCarbs = src.insulinRecommendationForCarbs;
        dest.insulinSensitivityFactor = src.insulinSensitivityFactor;
        dest.carbsRatio = src.carbsRatio;
        dest.totalInsulinRecommendation = src.totalInsulinRecommendation;
        dest.override = src.override;
        dest.targetBloodGlucose = src.targetBloodGlucose;
        dest.insulinOnBoard = src.insulinOnBoard;
        dest.type = src.type;
    }
}
