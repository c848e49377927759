/*
 * Adds flags to the confirm-information checklist covering support messages, uploader-only lists,
 * cables and hardware needs.
 */
package com.garvelin.logbook.flows

interface DeviceListChecklist : ConfirmInformationChecklist {
    val hasSentSupportNewDeviceMessage: Boolean
    val isOnlyUploaderDevices: Boolean
    val isCableRequired: Boolean
    val isOnlyV3CloudConnectionDevices: Boolean
    val isNoHardwareRequired: Boolean
}
