/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.dexcomlibrary.model;

public abstract class ModelBaseB
{

}
