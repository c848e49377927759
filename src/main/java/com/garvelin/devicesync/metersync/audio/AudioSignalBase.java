/*
 * Empty abstract base type with no fields or methods to inherit.
 */
package com.garvelin.devicesync.metersync.audio;

public abstract class AudioSignalBase {

}
