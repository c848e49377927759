/*
 * Declares an abstract class with no fields, methods or nested types.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseJ {
}
