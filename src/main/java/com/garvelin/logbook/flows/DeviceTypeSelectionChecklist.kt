/*
 * Declares one flag that tells whether no device type was selected.
 */
package com.garvelin.logbook.flows

import flow.Checklist

interface DeviceTypeSelectionChecklist : Checklist {
    val noDevicesSelected: Boolean
}
