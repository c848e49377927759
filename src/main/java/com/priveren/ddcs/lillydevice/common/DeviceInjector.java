/*
 * Fills an AbstractBleDevice's dependencies, which DeviceInjectorImpl sets as an RxBleClient and a
 * Context.
 */
package com.priveren.ddcs.lillydevice.common;

interface DeviceInjector {

    void injectMembers(AbstractBleDevice object);
}
