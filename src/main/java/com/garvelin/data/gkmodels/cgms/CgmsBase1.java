/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.data.gkmodels.cgms;

public abstract class CgmsBase1 {}
