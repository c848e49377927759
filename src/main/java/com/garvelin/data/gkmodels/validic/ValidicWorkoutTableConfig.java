/*
 * Declares an empty abstract class with no state or behavior of its own.
 */
package com.garvelin.data.gkmodels.validic;

public abstract class ValidicWorkoutTableConfig {
}
