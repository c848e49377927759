/*
 * Copies one GKValidicNutrition into another field by field by plain assignment: base event
 * fields, Validic fields, then the nutrition values.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicNutrition_EasyCopyCopier implements Copier<GKValidicNutrition> {

    @Override
    public void copy(GKValidicNutrition from, GKValidicNutrition to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        // The logger, the timestamp Date and the Float values are assigned by reference, so both
        // objects share the same instances afterwards.
        to.logger = from.logger;
        to.timestampGMT = from.timestampGMT;
        to.fromValidic = from.fromValidic;
        to.utcOffset = from.utcOffset;
        to.source = from.source;
        to.data = from.data;
        to.calories = from.calories;
        to.carbohydrates = from.carbohydrates;
        to.fat = from.fat;
        to.fiber = from.fiber;
        to.protein = from.protein;
        to.sodium = from.sodium;
        to.water = from.water;
        to.meal = from.meal;
    }
}
