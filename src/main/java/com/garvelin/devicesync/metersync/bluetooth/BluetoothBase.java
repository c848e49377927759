/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.garvelin.devicesync.metersync.bluetooth;

public abstract class BluetoothBase {
}
