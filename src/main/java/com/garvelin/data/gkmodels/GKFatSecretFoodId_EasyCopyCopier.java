/*
 * Copies every field of one GKFatSecretFoodId onto another, inherited fields first. Object fields
 * such as the Date and the logger are shared, not duplicated.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKFatSecretFoodId_EasyCopyCopier implements Copier<GKFatSecretFoodId> {

    @Override
    public void copy(GKFatSecretFoodId src, GKFatSecretFoodId dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.foodId = src.foodId;
        dest.timestampGMT = src.timestampGMT;
    }

}
