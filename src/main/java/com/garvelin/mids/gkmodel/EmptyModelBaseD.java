/*
 * Empty abstract class; subclasses inherit nothing from it except its type.
 */
package com.garvelin.mids.gkmodel;

public abstract class EmptyModelBaseD {
}
