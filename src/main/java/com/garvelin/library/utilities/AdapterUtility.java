/*
 * Chooses a display color for a glucose reading by comparing it with the thresholds in
 * GKPreferences, using the before-meal maximum when the meal tag is 1 and the after-meal maximum
 * otherwise.
 */
package com.garvelin.library.utilities;

import android.graphics.Color;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReadingEntry;

public class AdapterUtility {

    public static final int COLOR_IN_RANGE = Color.parseColor("#07B081");
    public static final int COLOR_BELOW = Color.parseColor("#F25454");
    public static final int COLOR_ABOVE = Color.parseColor("#DEA702");
    public static final int COLOR_ZERO = Color.parseColor("#000000");

    public static int getTextColorForReading(GKPreferences gkPreferences, GKReadingEntry readingEntry) {
        int value = readingEntry.getBgValue();
        int mealTag = readingEntry.getMealTag();
        return getTextColorForReading(gkPreferences, value, mealTag);
    }

    public static int getTextColorForReading(GKPreferences gkPreferences, int value, int mealTag) {

        int textColor;
        if (value < gkPreferences.normalGlucoseMin) {

            // A zero below the minimum gets COLOR_ZERO and other low values get COLOR_BELOW; for
            // example, with a minimum of 70, 0 gives COLOR_ZERO and 60 gives COLOR_BELOW.
            if (value == 0)
                textColor = COLOR_ZERO;
            else
                textColor = COLOR_BELOW;
        } else if (value > gkPreferences.afterMealNormalGlucoseMax && mealTag != 1) {
            textColor = COLOR_ABOVE;
        } else if (value > gkPreferences.beforeMealNormalGlucoseMax && mealTag == 1) {
            textColor = COLOR_ABOVE;
        } else {
            textColor = COLOR_IN_RANGE;
        }

        return textColor;
    }

}
