/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.data.gkmodels.pumps;

public abstract class PumpPlaceholderF {
}
