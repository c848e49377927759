/*
 * Copies every field of one GKExercise onto another, overwriting what dest held, with the
 * inherited fields first and then those declared in GKExercise. Assignment is by reference, so the
 * timestamp Date and the logger end up shared between source and destination.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKExercise_EasyCopyCopier implements Copier<GKExercise> {

    @Override
    public void copy(GKExercise src, GKExercise dest) {
        dest.guid = src.guid;
        dest.updatedAt = src.updatedAt;
        dest.softDeleted = src.softDeleted;
        dest.updatedByClient = src.updatedByClient;
        dest.syncTimestamp = src.syncTimestamp;
        dest.logger = src.logger;
        dest.timestampGMT = src.timestampGMT;
        dest.name = src.name;
        dest.intensity = src.intensity;
        dest.duration = src.duration;
        dest.caloriesBurned = src.caloriesBurned;
        dest.manuallyEnteredText = src.manuallyEnteredText;
    }

}
