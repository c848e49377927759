/*
 * Empty abstract class declaring no state or behaviour of its own.
 */
package com.garvelin.devicesync.meter;

public abstract class MeterSettingsBase {
}
