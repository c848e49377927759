/*
 * Empty abstract base type for BLE scan events; it declares no members.
 */
package com.garvelin.dexcomlibrary.tx.ble;

public abstract class BleScanEventBase {
}
