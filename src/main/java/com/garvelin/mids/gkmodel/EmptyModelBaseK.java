/*
 * Empty abstract class; a subclass gains only its type from it.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseK {
}
