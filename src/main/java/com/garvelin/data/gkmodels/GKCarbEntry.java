/*
 * Timed entry exposing its carb amount, calories, name and pump origin.
 */
package com.garvelin.data.gkmodels;

public interface GKCarbEntry extends GKEntry {
    Float getCarbValue();
    Float getCalories();

    String getCarbName();

    boolean isFromPump();
}
