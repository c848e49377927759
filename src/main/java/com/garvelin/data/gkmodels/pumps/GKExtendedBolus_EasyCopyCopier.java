/*
 * Copies one GKExtendedBolus into another by field assignment: the record fields first, then the
 * bolus dose and calculator values, then the four extended-delivery fields. Nothing is
 * deep-copied, so references such as logger, pumpTimestamp and the boxed Float deliveries are
 * shared with the source. A field added to GKExtendedBolus is not copied until an assignment for
 * it is added here.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKExtendedBolus_EasyCopyCopier implements Copier<GKExtendedBolus> {

    @Override
    public void copy(GKExtendedBolus src, GKExtendedBolus dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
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
        // The boxed Float values are shared by reference, and null is copied as null.
        dest.initialDelivery = src.initialDelivery;
        dest.extendedDelivery = src.extendedDelivery;
        dest.extendedBolusSplit = src.extendedBolusSplit;
        dest.extendedBolusDuration = src.extendedBolusDuration;
    }
}
