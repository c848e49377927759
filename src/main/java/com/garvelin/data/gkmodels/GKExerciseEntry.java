/*
 * Entry that exposes optional distance, calories, duration and step values as Floats.
 */
package com.garvelin.data.gkmodels;

public interface GKExerciseEntry extends GKEntry {

    Float getDistance();
    Float getCalories();
    Float getDuration();
    Float getSteps();

}
