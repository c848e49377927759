/*
 * Declares an abstract class that declares no fields or methods.
 */
package com.garvelin.data.gkmodels.validic;

public abstract class ValidicWeightTableConfig {
}
