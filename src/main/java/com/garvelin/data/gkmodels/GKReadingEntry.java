/*
 * Declares what a timeline entry with a glucose value must supply: range classification against
 * preferences, CGM, statistics and hypo-detection flags, a JSON form, sync identity, and the user,
 * meter and effective meal tags.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;

import com.garvelin.data.models.BgRange;
import com.google.gson.JsonElement;

/**
 * Interface for reading timeline entries
 * which have an associated bg value.
 *
 */
public interface GKReadingEntry extends GKEntry {

    BgRange getBgRange(GKPreferences gkPreferences);

    boolean isCgmReading();

    boolean isUsedInHypoDetection();

    boolean isUsedInStatistics();

    JsonElement getJsonElement(Context context);

    String getSyncTimestamp();

    String getGuid();

    int getUserMealTag();

    int getMeterMealTag();

    int getBgValue();

    int getMealTag();

}
