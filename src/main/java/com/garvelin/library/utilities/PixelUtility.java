/*
 * Converts between pixels and density-independent units using the display metrics. The two methods
 * use different calculations.
 */
package com.garvelin.library.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class PixelUtility {
    public static float convertPixelsToDp(Context context, float pixels){

        Resources resources = context.getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();

        // With densityDpi 320 the divisor is 2, so 100 px gives 50 dp.
        float dp = pixels / (metrics.densityDpi / 160f);

        return dp;

    }

    public static int dpToPixels(Resources resources, int dpOfPixels) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpOfPixels, resources.getDisplayMetrics());
        // The cast truncates, so 10.75 px becomes 10.
        return (int) px;
    }
}
