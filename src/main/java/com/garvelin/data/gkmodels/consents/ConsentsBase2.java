/*
 * Declares an empty abstract class that has no members at all.
 */
package com.garvelin.data.gkmodels.consents;

public abstract class ConsentsBase2 {}
