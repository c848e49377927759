/*
 * Abstract class with no declared members; it serves only as a supertype.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseB {
}
