/*
 * Declares an abstract class with no fields or methods at all.
 */
package com.garvelin.data.gkmodels.validic;

public abstract class ValidicRoutineTableConfig {
}
