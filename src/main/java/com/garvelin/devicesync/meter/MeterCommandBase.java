/*
 * Empty abstract class with no fields or methods; it only serves as a supertype.
 */
package com.garvelin.devicesync.meter;

public abstract class MeterCommandBase {
}
