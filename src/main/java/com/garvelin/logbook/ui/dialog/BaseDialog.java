/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.logbook.ui.dialog;

public abstract class BaseDialog {
}
