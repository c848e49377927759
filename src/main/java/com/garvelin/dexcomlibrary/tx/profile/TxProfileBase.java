/*
 * An empty abstract class that declares no fields or methods.
 */
package com.garvelin.dexcomlibrary.tx.profile;

public abstract class TxProfileBase {
}
