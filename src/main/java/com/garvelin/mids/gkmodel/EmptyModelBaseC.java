/*
 * Declares an abstract class with no fields or methods of its own.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseC {
}
