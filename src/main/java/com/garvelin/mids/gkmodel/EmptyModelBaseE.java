/*
 * Declares an abstract class with no members, so it cannot be instantiated.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseE {
}
