package com.garvelin.devicesync.metersync;

import net.belnozo.easyparcel.EasyParcelable;

/**
 * DeviceSyncParameters represents the parameters needed to be returned from the device-specific code, in order for that code to communicate with the core sync code.
 *
 */
public abstract class DeviceSyncParameters extends EasyParcelable {

}
