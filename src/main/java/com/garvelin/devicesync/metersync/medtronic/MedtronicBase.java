/*
 * Empty abstract base type with no members or behavior.
 */
package com.garvelin.devicesync.metersync.medtronic;

public abstract class MedtronicBase {
}
