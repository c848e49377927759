/*
 * An abstract class with no fields or methods, so it adds no behavior.
 */
package com.garvelin.devicesync.metersync;

public abstract class AbstractSyncMarkerB {
}
