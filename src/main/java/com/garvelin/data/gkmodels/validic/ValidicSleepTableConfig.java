/*
 * Declares an abstract class with no members, so it cannot be instantiated.
 */
package com.garvelin.data.gkmodels.validic;

public abstract class ValidicSleepTableConfig {
}
