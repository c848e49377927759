/*
 * Names the characteristics that strategies write, enable notifications on, or receive from.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

public enum Handle {
    AuthenticationControlPoint,
    CgmControlPoint,
    Synchronization,
    Exchange
}
