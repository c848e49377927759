/*
 * Declares an empty abstract class that defines no state or behavior.
 */
package com.garvelin.data.gkmodels.validic;

public abstract class ValidicSleepIntervalTableConfig {
}
