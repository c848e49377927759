/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.garvelin.library.utilities;

public abstract class AbstractUtilityBase {
}
