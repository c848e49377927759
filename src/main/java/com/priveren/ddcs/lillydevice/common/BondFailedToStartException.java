package com.priveren.ddcs.lillydevice.common;

/**
 * Ends a pen's connect attempt: AbstractBleDevice reports it through the connect result.
 */
public class BondFailedToStartException extends Exception {
}
