package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

/**
 * This is a generated Copier implementation of the model.
 * It is based on the @EasyCopy annotation in the model class,
 * and it'll be picked up by the EasyCopy solution on the model.
 */
public class GKHypoEvent_EasyCopyCopier implements Copier<GKHypoEvent> {
    /**
     * Shallow copy: dest.readings becomes the same list object as src.readings, so inserting or
     * removing readings on either event affects both. The Date and comment references are shared
     * too.
     */
    @Override
    public void copy(GKHypoEvent src, GKHypoEvent dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.timestampGMT = src.timestampGMT;
        dest.readings = src.readings;
        dest.symptoms = src.symptoms;
        dest.causes = src.causes;
        dest.treatments = src.treatments;
        dest.symptomsComment = src.symptomsComment;
        dest.causesComment = src.causesComment;
        dest.treatmentsComment = src.treatmentsComment;
        dest.requiredAssistanceComment = src.requiredAssistanceComment;
        dest.juiceComment = src.juiceComment;
        dest.foodComment = src.foodComment;
        dest.glucoseTabletComment = src.glucoseTabletComment;
        dest.glucoseGelComment = src.glucoseGelComment;
    }
}
