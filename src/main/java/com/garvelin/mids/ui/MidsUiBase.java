/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.garvelin.mids.ui;

public abstract class MidsUiBase {
}
