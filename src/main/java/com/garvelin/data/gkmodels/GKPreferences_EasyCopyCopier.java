/*
 * Copies all nine GKPreferences fields from source into an existing destination, so the two then
 * compare as 0 under compareTo. A field added to GKPreferences is not copied until it is also
 * assigned here.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKPreferences_EasyCopyCopier implements Copier<GKPreferences> {

    @Override
    public void copy(GKPreferences source, GKPreferences destination) {
        destination.breakfastBegin = source.breakfastBegin;
        destination.dinnerBegin = source.dinnerBegin;
        destination.lunchBegin = source.lunchBegin;
        destination.midnightSnackBegin = source.midnightSnackBegin;
        destination.beforeMealNormalGlucoseMax = source.beforeMealNormalGlucoseMax;
        destination.afterMealNormalGlucoseMax = source.afterMealNormalGlucoseMax;
        destination.normalGlucoseMin = source.normalGlucoseMin;
        destination.meterUnits = source.meterUnits;
        destination.primeDetection = source.primeDetection;
    }
}
