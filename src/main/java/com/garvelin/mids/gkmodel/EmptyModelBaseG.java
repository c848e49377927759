/*
 * Declares an empty abstract class that adds no state or behaviour.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseG {
}
