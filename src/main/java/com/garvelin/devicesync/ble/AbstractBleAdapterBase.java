/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.garvelin.devicesync.ble;

public abstract class AbstractBleAdapterBase {
}
