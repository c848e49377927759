/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package com.garvelin.devicesync.meter;

public abstract class MeterTransportBase {
}
