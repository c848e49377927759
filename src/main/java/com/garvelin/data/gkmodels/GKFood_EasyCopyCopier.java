/*
 * Copies every field of one GKFood onto another, overwriting what dest held, with the inherited
 * fields first and then those declared in GKFood. Assignment is by reference, so the linked
 * GKMeter, the timestamp Date and the logger become shared between the two objects rather than
 * duplicated.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKFood_EasyCopyCopier implements Copier<GKFood> {

    @Override
    public void copy(GKFood src, GKFood dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.timestampGMT = src.timestampGMT;
        dest.carbs = src.carbs;
        dest.calories = src.calories;
        dest.fat = src.fat;
        dest.protein = src.protein;
        dest.name = src.name;
        dest.brand = src.brand;
        dest.meter = src.meter;
        dest.manuallyEnteredText = src.manuallyEnteredText;
        dest.numberOfServings = src.numberOfServings;
        dest.servingQuantity = src.servingQuantity;
        dest.servingUnit = src.servingUnit;
        dest.imageUrl = src.imageUrl;
        dest.source = src.source;
        dest.externalId = src.externalId;
        dest.locale = src.locale;
    }

}
