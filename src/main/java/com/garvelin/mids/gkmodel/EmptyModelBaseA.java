/*
 * Declares an empty abstract class, which cannot be instantiated directly.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseA {
}
