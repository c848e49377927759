/*
 * Abstract class with no fields or methods; it is usable only as a supertype.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseF {
}
