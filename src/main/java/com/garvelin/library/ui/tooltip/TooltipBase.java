/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.library.ui.tooltip;

public abstract class TooltipBase  {

}
