/*
 * Empty abstract base type for pen models; it declares no members.
 */
package com.garvelin.data.gkmodels.pens;

public abstract class PenModelBase {
}
