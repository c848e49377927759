/*
 * Copies one GKValidicFitness into another field by field by plain assignment: base event fields,
 * Validic fields, then workout fields.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicFitness_EasyCopyCopier implements Copier<GKValidicFitness> {

    @Override
    public void copy(GKValidicFitness from, GKValidicFitness to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        // Reference assignment, so the logger, the timestamp Date and the Float values end up
        // shared between both objects rather than duplicated.
        to.logger = from.logger;
        to.timestampGMT = from.timestampGMT;
        to.fromValidic = from.fromValidic;
        to.utcOffset = from.utcOffset;
        to.source = from.source;
        to.data = from.data;
        to.type = from.type;
        to.intensity = from.intensity;
        to.startTime = from.startTime;
        to.distance = from.distance;
        to.duration = from.duration;
        to.calories = from.calories;
        to.steps = from.steps;
    }
}
