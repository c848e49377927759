/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.garvelin.data.gkmodels;

public abstract class GKModelMarkerFifth {
}
