/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.garvelin.library.activity;

public abstract class SyncPreferences
{
}
