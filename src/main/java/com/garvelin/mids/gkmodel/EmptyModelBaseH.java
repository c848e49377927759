/*
 * Abstract class with no declared members, so it cannot be instantiated by itself.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseH {
}
